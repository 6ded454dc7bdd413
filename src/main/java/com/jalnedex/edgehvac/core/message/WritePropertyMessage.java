/*
 * Posted by DeviceController.write with one entry; the hub has no handler for it.
 */
package com.jalnedex.edgehvac.core.message;

import java.util.Map;

/**
 * 属性写入请求
 */
public class WritePropertyMessage extends PropertyMessage {

    public WritePropertyMessage(String deviceId, Map<String, Object> properties) {
        super(deviceId, properties);
    }
}
