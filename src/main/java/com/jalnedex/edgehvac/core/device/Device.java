/*
 * Device record shared by the hub, controllers, policies and pages; Lombok @Data generates its
 * accessors, and Jackson builds it from site entries.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;

/**
 * 设备：属性列表、扩展信息（areaPath、enable、deviceLink）、元数据扩展（deviceType、bind）与在线状态
 */
@Data
public class Device {

    private String deviceId;

    private String name;

    private boolean online;

    /**
     * Non-null defaults, so a JSON entry without these keys still gives empty collections.
     */
    private List<PropertyMetadata> properties = new ArrayList<>();

    private Map<String, Object> deviceExpand = new LinkedHashMap<>();

    private Map<String, Object> metaExpand = new LinkedHashMap<>();

    /**
     * Linear search; the first property with this id wins, and an absent id gives an empty
     * Optional.
     */
    public Optional<PropertyMetadata> getPropertyMetadataWithId(String id) {
        return properties.stream().filter(property -> Objects.equals(property.getId(), id)).findFirst();
    }

    public Optional<Object> getDeviceExpand(String key) {
        return Optional.ofNullable(deviceExpand.get(key));
    }

    public Optional<Object> getMetaExpand(String key) {
        return Optional.ofNullable(metaExpand.get(key));
    }
}
