/*
 * Handled by the hub exactly like a report: matching keys overwrite the stored property values.
 */
package com.jalnedex.edgehvac.core.message;

import java.util.Map;

/**
 * 属性写入回复，带回写入的值
 */
public class WritePropertyMessageReply extends PropertyMessage {

    public WritePropertyMessageReply(String deviceId, Map<String, Object> properties) {
        super(deviceId, properties);
    }
}
