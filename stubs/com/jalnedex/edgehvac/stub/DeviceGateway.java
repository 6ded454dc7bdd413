package com.jalnedex.edgehvac.stub;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the devices behind the gateway (hardware that is not here). Registered on the event
 * bus, it brings its devices online, answers each write to one of them with a reply carrying the
 * values written, and posts readings and offline messages when asked. Only the start and the tests
 * use it.
 */
public class DeviceGateway {

    private final List<String> deviceIds;

    public DeviceGateway(Collection<String> deviceIds) {
        this.deviceIds = new ArrayList<>(deviceIds);
    }

    public DeviceGateway start() {
        EventBusUtil.register(this);
        deviceIds.forEach(id -> EventBusUtil.post(new OnlineMessage(id)));
        return this;
    }

    public void stop() {
        EventBusUtil.unregister(this);
    }

    @Subscribe
    public void onWrite(WritePropertyMessage message) {
        if (deviceIds.contains(message.getDeviceId())) {
            EventBusUtil.post(new WritePropertyMessageReply(message.getDeviceId(), message.getProperties()));
        }
    }

    public void report(String deviceId, Map<String, Object> properties) {
        EventBusUtil.post(new ReportPropertyMessage(deviceId, properties));
    }

    public void online(String deviceId) {
        EventBusUtil.post(new OnlineMessage(deviceId));
    }

    public void offline(String deviceId) {
        EventBusUtil.post(new OfflineMessage(deviceId));
    }
}
