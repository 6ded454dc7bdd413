/*
 * The hub stores each value whose key matches a property of the addressed device.
 */
package com.jalnedex.edgehvac.core.message;

import java.util.Map;

/**
 * 设备属性回报
 */
public class ReportPropertyMessage extends PropertyMessage {

    public ReportPropertyMessage(String deviceId, Map<String, Object> properties) {
        super(deviceId, properties);
    }
}
