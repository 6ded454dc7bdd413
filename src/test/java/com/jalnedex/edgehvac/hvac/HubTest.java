package com.jalnedex.edgehvac.hvac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.app.ral.Screen;
import com.app.ral.utils.LocalControl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HubTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own Screen.
     */
    private final Screen screen = new Screen();

    @After
    public void close() {
        // JUnit runs this after every test method, including one that fails, so each Screen made
        // by the field is closed.
        screen.close();
    }

    @Test
    public void busMessagesChangeTheDeviceState() throws Exception {
        // Refrigeration is expected as the mode before any system state message arrives.
        assertEquals(ModeType.REFRIGERATION, ReallinksEventBus.currentModeType);
        screen.gateway.report("fa-1", Map.of("suAirTemp", 21.5, "unknownKey", 1));
        assertEquals(21.5, Screen.value("fa-1", "suAirTemp"));
        // The undeclared key in the same report gains no property metadata, while suAirTemp is
        // stored.
        assertFalse(ReallinksEventBus.findDevice("fa-1").getPropertyMetadataWithId("unknownKey").isPresent());
        // A reply posted directly, with no write before it, is enough to update the stored value.
        EventBusUtil.post(new WritePropertyMessageReply("fa-1", Map.of("suAirRhSwitch", true)));
        assertEquals(true, Screen.value("fa-1", "suAirRhSwitch"));

        assertTrue(LocalControl.getInstance().isOnline("hex-1"));
        screen.gateway.offline("hex-1");
        assertFalse(LocalControl.getInstance().isOnline("hex-1"));
        screen.gateway.online("hex-1");
        assertTrue(LocalControl.getInstance().isOnline("hex-1"));

        // The switch flag goes to currentSysSwitch. An unrecognised mode string gives a null mode
        // instead of keeping heating.
        EventBusUtil.post(new SystemStateMessage(new SystemStateMessage.Content("heating", false)));
        assertEquals(ModeType.HEATING, ReallinksEventBus.currentModeType);
        assertFalse(ReallinksEventBus.currentSysSwitch);
        EventBusUtil.post(new SystemStateMessage(new SystemStateMessage.Content("unknown", true)));
        assertNull(ReallinksEventBus.currentModeType);

        Device hex = new ObjectMapper().readValue("{\"deviceId\": \"hex-1\", \"name\": \"换热设备 1\"}", Device.class);
        EventBusUtil.post(hex);
        // A device posted with a registered id replaces the entry with this very object. A device
        // with the unknown id hex-9 is not added.
        assertSame(hex, ReallinksEventBus.hexController.getDevices().get("hex-1"));
        EventBusUtil.post(new ObjectMapper().readValue("{\"deviceId\": \"hex-9\"}", Device.class));
        assertNull(ReallinksEventBus.findDevice("hex-9"));
    }
}
