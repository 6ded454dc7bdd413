package com.jalnedex.edgehvac.hvac.business;

/**
 * 能源站的控制器（区域默认供回水温度见 DeviceController）
 */
public class EnergyController extends DeviceController {
}
