/*
 * Abstract base with a property map keyed by property id; the hub applies reports and write
 * replies through it.
 */
package com.jalnedex.edgehvac.core.message;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 设备属性消息：设备id与属性值
 */
@Data
@AllArgsConstructor
public abstract class PropertyMessage {

    private String deviceId;

    private Map<String, Object> properties;
}
