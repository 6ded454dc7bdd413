/*
 * Built from site settings at start-up; the hub maps mode to a ModeType by its string.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 系统状态：当前模式字符串与系统开关
 */
@Data
@AllArgsConstructor
public class SystemStateMessage {

    private Content content;

    @AllArgsConstructor
    public static class Content {

        public String mode;

        public boolean systemSwitch;
    }
}
