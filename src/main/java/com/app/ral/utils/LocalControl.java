/*
 * Turns hub devices into display rows for the detail pages and answers online checks. It reads the
 * static controllers of ReallinksEventBus on each call, so results follow a reload or a device
 * replacement, and it keeps no state of its own.
 */
package com.app.ral.utils;

import com.app.devlib.models.PropertyBaseBean;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.util.ArrayList;

/**
 * 页面数据：从设备中心读取设备属性与在线状态
 */
public class LocalControl {

    private static final LocalControl INSTANCE = new LocalControl();

    public static LocalControl getInstance() {
        return INSTANCE;
    }

    public ArrayList<PropertyBaseBean> getFreAirPropertiesData(String deviceId) {
        // An id this controller does not hold yields null here and an empty list below.
        return getPropertiesData(ReallinksEventBus.freshAirController.getDevices().get(deviceId));
    }

    public ArrayList<PropertyBaseBean> getHexPropertiesData(String deviceId) {
        return getPropertiesData(ReallinksEventBus.hexController.getDevices().get(deviceId));
    }

    public boolean isOnline(String deviceId) {
        // Searches every controller; an unknown id counts as offline.
        Device device = ReallinksEventBus.findDevice(deviceId);
        return device != null && device.isOnline();
    }

    /**
     * 每次新建列表；布尔值显示为“打开”/“关闭”，空值显示为空
     */
    private ArrayList<PropertyBaseBean> getPropertiesData(Device device) {
        ArrayList<PropertyBaseBean> list = new ArrayList<>();
        if (device != null) {
            for (PropertyMetadata property : device.getProperties()) {
                Object value = property.getValue();
                // Examples: true becomes 打开, a Double 19.5 becomes 19.5, an Integer 95 becomes 95.
                String text = value == null ? "" : value instanceof Boolean ? ((Boolean) value ? "打开" : "关闭") : String.valueOf(value);
                list.add(new PropertyBaseBean(property.getId(), property.getName(), text));
            }
        }
        return list;
    }
}
