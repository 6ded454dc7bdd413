/*
 * Setters for HMI-side flags and the NTC temperature, all sent through DeviceController.write
 * under fixed names.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

/**
 * HMI 区域设备（HMI 面板、温湿度传感器、equipStat 设备）的控制器
 */
public class HMIController extends DeviceController {

    public void setFREquipStat(Device device, boolean value) {
        write(device, "frEquipStat", value);
    }

    public void setTopEquipStat(Device device, boolean value) {
        write(device, "topEquipStat", value);
    }

    public void setDehumiEquipStat(Device device, boolean value) {
        write(device, "dehumiEquipStat", value);
    }

    public void setAuxiliaryHotEquipStat(Device device, boolean value) {
        write(device, "auxiliaryHotEquipStat", value);
    }

    /**
     * 写入 NTC 温度：String.valueOf(value) 所给的数值，读数为空时不写
     */
    public void setNTCTemp(Device device, Object value) {
        // Examples: null becomes "null" and nothing is written, as does an empty string; "21.5" is
        // written as 21.5f; a non-numeric string throws NumberFormatException.
        String temp = String.valueOf(value);
        if (!temp.isEmpty() && !"null".equals(temp)) {
            write(device, "ntcTemp", Float.parseFloat(temp));
        }
    }
}
