/*
 * Posted on the bus; the hub marks the matching device offline and ignores unknown ids.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 设备离线
 */
@Data
@AllArgsConstructor
public class OfflineMessage {

    private String deviceId;
}
