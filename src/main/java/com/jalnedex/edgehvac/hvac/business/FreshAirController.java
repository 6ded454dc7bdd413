/*
 * Thin setters: each writes a boolean under a fixed name through DeviceController.write, which may
 * send it to a bound property or drop it; local values change only when the hub gets a reply.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

/**
 * 新风机组的控制器
 */
public class FreshAirController extends DeviceController {

    public void setSuAirDhSetRate(Device device, boolean value) {
        write(device, "suAirDhSetRate", value);
    }

    public void setSuAirRhSwitch(Device device, boolean value) {
        write(device, "suAirRhSwitch", value);
    }

    public void setSuAirDhSwitch(Device device, boolean value) {
        write(device, "suAirDhSwitch", value);
    }

    public void setSuAirAhSwitch(Device device, boolean value) {
        write(device, "suAirAhSwitch", value);
    }
}
