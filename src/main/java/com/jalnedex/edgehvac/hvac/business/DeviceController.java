/*
 * Holds one category's devices by id and posts property writes as WritePropertyMessage, first
 * resolving a logical name to a real property id; it also reads per-area default temperatures.
 * Writes never touch local values: the hub changes them only when a reply or report arrives.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.message.WritePropertyMessage;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 一类设备的控制器：按设备id保存设备，并向设备写属性
 */
public class DeviceController {

    private final Map<String, Device> devices = new LinkedHashMap<>();

    /**
     * Returns the live map; the hub fills it and replaces entries in it directly.
     */
    public Map<String, Device> getDevices() {
        return devices;
    }

    /**
     * 写入名为 name 的属性；设备没有该属性时写入 bind 关联中 funcType 为 name 的 sPropertyId，两者都没有则不写
     */
    protected void write(Device device, String name, Object value) {
        // Example: writing suAirRhSwitch to a device without that property but with a relevancy
        // entry {funcType: suAirRhSwitch, sPropertyId: p7} posts {p7: value}.
        String propertyId = device.getPropertyMetadataWithId(name).isPresent() ? name : boundPropertyId(device, name);
        if (propertyId != null) {
            EventBusUtil.post(new WritePropertyMessage(device.getDeviceId(), Collections.singletonMap(propertyId, value)));
        }
    }

    private String boundPropertyId(Device device, String funcType) {
        Object relevancy = device.getMetaExpand("bind").map(bind -> ((Map) bind).get("relevancy")).orElse(null);
        if (relevancy != null) {
            for (Object relevancyInfo : (List) relevancy) {
                // The first entry with a matching funcType and a non-null sPropertyId wins; bind
                // must be a Map and relevancy a List of Maps, else a ClassCastException.
                if (Objects.equals(((Map) relevancyInfo).get("funcType"), funcType) && ((Map) relevancyInfo).get("sPropertyId") != null) {
                    return ((Map) relevancyInfo).get("sPropertyId").toString();
                }
            }
        }
        return null;
    }

    /**
     * 该区域内第一个带有 suTemp 值的设备的供水温度，没有则为 null
     */
    public Object getDefaultSuTemp(String area) {
        return areaValue(area, "suTemp");
    }

    /**
     * 该区域内第一个带有 reTemp 值的设备的回水温度，没有则为 null
     */
    public Object getDefaultReTemp(String area) {
        return areaValue(area, "reTemp");
    }

    private Object areaValue(String area, String key) {
        // Devices are scanned in insertion order; a null area matches devices with no areaPath,
        // and devices whose property is missing or null are skipped.
        return devices.values().stream()
                .filter(device -> Objects.equals(device.getDeviceExpand("areaPath").orElse(null), area))
                .map(device -> device.getPropertyMetadataWithId(key).map(property -> property.getValue()).orElse(null))
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
    }
}
