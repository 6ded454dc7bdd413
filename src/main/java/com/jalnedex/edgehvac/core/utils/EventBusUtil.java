/*
 * One Guava EventBus for the process: post runs each matching @Subscribe method synchronously on
 * the posting thread, chosen by the event's class and its supertypes.
 */
package com.jalnedex.edgehvac.core.utils;

import com.google.common.eventbus.EventBus;

/**
 * 全局事件总线
 */
public class EventBusUtil {

    private static final EventBus EVENT_BUS = new EventBus();

    public static void register(Object subscriber) {
        EVENT_BUS.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EVENT_BUS.unregister(subscriber);
    }

    public static void post(Object event) {
        EVENT_BUS.post(event);
    }
}
