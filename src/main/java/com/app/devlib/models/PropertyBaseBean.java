/*
 * A display row built by LocalControl: value already holds the formatted text, never the raw
 * property object.
 */
package com.app.devlib.models;

/**
 * 表格中的一项属性：key 为属性id，name 为显示名称，value 为显示值
 */
public class PropertyBaseBean {

    public String key;

    public String name;

    public String value;

    public PropertyBaseBean(String key, String name, String value) {
        this.key = key;
        this.name = name;
        this.value = value;
    }
}
