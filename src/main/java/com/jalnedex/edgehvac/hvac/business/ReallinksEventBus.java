/*
 * Holds the app's shared state in static fields: the four controllers with their devices, site
 * settings, and the current mode and system switch. load fills them from the site file; the single
 * registered instance then applies property reports, write replies, online and offline notices,
 * device updates and system states. Handlers run on whichever thread posts, and readers such as
 * LocalControl and Policy read the fields on every call, so they see each change at once.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.PropertyMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * 设备中心：保存各控制器的设备、配置与当前系统状态，并按总线消息更新设备状态
 */
public class ReallinksEventBus {

    /**
     * Handlers are instance methods so Guava can register them; the state they change is static.
     */
    public static final ReallinksEventBus INSTANCE = new ReallinksEventBus();

    /**
     * Non-final: load swaps in new controllers, so code must read these fields when it uses them
     * rather than keep a reference.
     */
    public static HMIController hmiController = new HMIController();

    public static FreshAirController freshAirController = new FreshAirController();

    public static HexController hexController = new HexController();

    public static EnergyController energyController = new EnergyController();

    public static Map<String, String> config = new HashMap<>();

    /**
     * 当前模式，收到系统状态前为 null
     */
    public static ModeType currentModeType;

    public static boolean currentSysSwitch;

    /**
     * 读入站点：settings 为配置，hmi、freshAir、hex、energy 为各控制器的设备
     */
    public static void load(InputStream site) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode root = objectMapper.readTree(site);
        config = objectMapper.convertValue(root.get("settings"), new TypeReference<Map<String, String>>() {});
        // Cleared so a reload carries nothing over from an earlier site; the initial system state
        // posted after load sets them again.
        currentModeType = null;
        currentSysSwitch = false;
        // Each controller is new, which drops earlier devices; a missing section leaves that
        // controller empty.
        hmiController = load(objectMapper, root.get("hmi"), new HMIController());
        freshAirController = load(objectMapper, root.get("freshAir"), new FreshAirController());
        hexController = load(objectMapper, root.get("hex"), new HexController());
        energyController = load(objectMapper, root.get("energy"), new EnergyController());
    }

    private static <T extends DeviceController> T load(ObjectMapper objectMapper, JsonNode devices, T controller) {
        if (devices != null) {
            for (Device device : objectMapper.convertValue(devices, new TypeReference<List<Device>>() {})) {
                // A repeated deviceId replaces the earlier device but keeps its first position in
                // the LinkedHashMap.
                controller.getDevices().put(device.getDeviceId(), device);
            }
        }
        return controller;
    }

    /**
     * 由配置得到初始系统状态
     */
    public static SystemStateMessage initialSystemState() {
        // Example: settings mode heating and systemSwitch true give Content(heating, true); a
        // missing systemSwitch parses as false.
        return new SystemStateMessage(new SystemStateMessage.Content(config.get("mode"), Boolean.parseBoolean(config.get("systemSwitch"))));
    }

    public static Device findDevice(String deviceId) {
        // Lookup order is hmi, freshAir, hex, energy, so an id held by two controllers resolves to
        // the first; unknown ids give null.
        return controllers().map(controller -> controller.getDevices().get(deviceId)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public static Stream<DeviceController> controllers() {
        // Built from the current fields on each call, so it follows the controllers installed by
        // the latest load.
        return Stream.of(hmiController, freshAirController, hexController, energyController);
    }

    @Subscribe
    public void onMessageEvent(ReportPropertyMessage message) {
        setValues(message);
    }

    @Subscribe
    public void onMessageEvent(WritePropertyMessageReply message) {
        setValues(message);
    }

    /**
     * 设备没有的属性不记录
     */
    private void setValues(PropertyMessage message) {
        Device device = findDevice(message.getDeviceId());
        if (device != null && message.getProperties() != null) {
            // Example: a report {suAirHumi: 80} for a device without suAirHumi changes nothing;
            // matching keys take the message's object as is.
            message.getProperties().forEach((key, value) ->
                    device.getPropertyMetadataWithId(key).ifPresent(property -> property.setValue(value)));
        }
    }

    @Subscribe
    public void onMessageEvent(OnlineMessage message) {
        setOnline(message.getDeviceId(), true);
    }

    @Subscribe
    public void onMessageEvent(OfflineMessage message) {
        setOnline(message.getDeviceId(), false);
    }

    private void setOnline(String deviceId, boolean online) {
        Device device = findDevice(deviceId);
        if (device != null) {
            device.setOnline(online);
        }
    }

    /**
     * 设备信息更新：替换持有该设备的控制器中的同id设备
     */
    @Subscribe
    public void onMessageEvent(Device device) {
        // computeIfPresent ignores ids that no controller holds; the new object replaces the old
        // one outright, including its online flag, so references kept to the old object go stale.
        controllers().forEach(controller -> controller.getDevices().computeIfPresent(device.getDeviceId(), (id, old) -> device));
    }

    @Subscribe
    public void onMessageEvent(SystemStateMessage message) {
        // Example: dehumidity selects DEHUMIDITY; an unknown or null mode leaves currentModeType
        // null.
        currentModeType = Arrays.stream(ModeType.values())
                .filter(modeType -> modeType.toStr().equals(message.getContent().mode))
                .findFirst().orElse(null);
        currentSysSwitch = message.getContent().systemSwitch;
    }
}
