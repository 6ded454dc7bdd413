/*
 * Posted on the bus; the hub marks the matching device online and ignores unknown ids.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 设备上线
 */
@Data
@AllArgsConstructor
public class OnlineMessage {

    private String deviceId;
}
