/*
 * Checks that the detail pages follow bus events: reports change only the addressed device's rows,
 * offline and online flip the status icon, and a device update shows only after a later reload.
 * Assertions read the screen as text, with page 0 the fresh-air unit and page 1 the heat
 * exchanger.
 */
package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DetailPagesTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own launched activity and
     * gateway.
     */
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    /** Posts as a gateway thread would and returns the number of rows that page's list then holds. */
    private int postFromAnotherThread(Object event, int page) throws InterruptedException {
        Thread bus = new Thread(() -> EventBusUtil.post(event));
        bus.start();
        bus.join();
        // Counted right after join without idling the main looper, so work queued for the UI
        // thread has not run and the count is the one from before any reload.
        RecyclerView list = screen.controller.get().getSupportFragmentManager().getFragments().get(page).requireView().findViewById(R.id.more_detail_list);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void freshAirPageFollowsTheBus() throws Exception {
        assertTrue(screen.toString().contains("新风机组 1 [online]\n  送风温度: 18\n  送风湿度: 95\n"));
        screen.gateway.report("fa-1", Map.of("suAirTemp", 19.5));
        // The hub stores the switch only when the write comes back as a reply or report, so the
        // later 打开 check covers that round trip.
        ReallinksEventBus.freshAirController.setSuAirRhSwitch(ReallinksEventBus.findDevice("fa-1"), true);
        // Sent to the other device, so the fresh-air humidity row must stay 95.
        screen.gateway.report("hex-1", Map.of("suAirHumi", 80));
        assertTrue(screen.toString().contains("送风温度: 19.5\n  送风湿度: 95\n"));
        assertTrue(screen.toString().contains("新风补湿: 打开"));

        screen.gateway.offline("fa-1");
        assertTrue(screen.toString().contains("新风机组 1 [offline]"));
        screen.gateway.online("fa-1");
        assertTrue(screen.toString().contains("新风机组 1 [online]"));

        // A system state with a mode and the switch on reloads the list from the hub, on the UI thread.
        EventBusUtil.post(new ObjectMapper().readValue("{\"deviceId\": \"fa-1\", \"properties\": [{\"id\": \"co2\", \"name\": \"CO2\", \"value\": 600}]}", Device.class));
        // Replacing the device in the hub does not by itself refresh the page.
        assertFalse(screen.toString().contains("CO2: 600"));
        // The expected 8 is the row count from before the reload: the list must not be rebuilt on
        // the posting thread.
        assertEquals(8, postFromAnotherThread(new SystemStateMessage(new SystemStateMessage.Content("refrigeration", true)), 0));
        // After idling, the page shows only the replacing device's single property.
        assertTrue(screen.toString().contains("新风机组 1 [online]\n  CO2: 600\n换热设备 1"));
    }

    @Test
    public void heatExchangerPageFollowsTheBus() throws Exception {
        assertTrue(screen.toString().contains("换热设备 1 [online]\n  供水温度: 16\n  回水温度: 20\n"));
        screen.gateway.report("hex-1", Map.of("suTemp", 15));
        // A return temperature for the fresh-air unit must not alter the heat exchanger's return
        // row.
        screen.gateway.report("fa-1", Map.of("reTemp", 30));
        assertTrue(screen.toString().contains("供水温度: 15\n  回水温度: 20\n"));

        screen.gateway.offline("hex-1");
        assertTrue(screen.toString().contains("换热设备 1 [offline]"));
        screen.gateway.online("hex-1");
        assertTrue(screen.toString().contains("换热设备 1 [online]"));

        // Both reloads take place on the UI thread.
        assertEquals(2, postFromAnotherThread(new ObjectMapper().readValue("{\"deviceId\": \"hex-1\", \"properties\": [{\"id\": \"suTemp\", \"name\": \"供水温度\", \"value\": 17},"
                + " {\"id\": \"flow\", \"name\": \"流量\", \"value\": 3}, {\"id\": \"power\", \"name\": \"功率\", \"value\": 5}]}", Device.class), 1));
        assertTrue(screen.toString().contains("供水温度: 17\n  流量: 3\n  功率: 5\n"));
        // Removes 功率 from the hub's device directly; no event is posted.
        ReallinksEventBus.hexController.getDevices().get("hex-1").getProperties().remove(2);
        // Still 3, since the reload triggered by the system state has not run yet.
        assertEquals(3, postFromAnotherThread(new SystemStateMessage(new SystemStateMessage.Content("refrigeration", true)), 1));
        assertFalse(screen.toString().contains("功率"));
    }
}
