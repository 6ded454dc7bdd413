/*
 * Example: DEHUMIDITY has main refrigeration but str dehumidity, so checks on getMain treat it as
 * cooling while lookups by toStr keep it separate.
 */
package com.jalnedex.edgehvac.hvac.common;

/**
 * 系统模式：main 为主工况（除湿属于制冷工况），str 为模式字符串（enable、suAirDewP 与系统状态消息的键）
 */
public enum ModeType {
    REFRIGERATION("refrigeration", "refrigeration"),
    HEATING("heating", "heating"),
    VENTILATE("ventilate", "ventilate"),
    DEHUMIDITY("refrigeration", "dehumidity");

    private final String main;

    private final String str;

    ModeType(String main, String str) {
        this.main = main;
        this.str = str;
    }

    public String getMain() {
        return main;
    }

    public String toStr() {
        return str;
    }
}
