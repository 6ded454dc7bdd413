/*
 * The hub assigns whatever object a message carries to value, unchecked against T.
 */
package com.jalnedex.edgehvac.core.metadata;

import lombok.Data;

/**
 * 设备属性：id、显示名称与当前值
 */
@Data
public class PropertyMetadata<T> {

    private String id;

    private String name;

    private T value;
}
