package com.jalnedex.edgehvac.hvac.business;

/**
 * 换热设备的控制器（区域默认供回水温度见 DeviceController）
 */
public class HexController extends DeviceController {
}
