package com.jalnedex.edgehvac.hvac.computation;

import static com.app.ral.Screen.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.ral.Screen;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirCoPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirHePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.HMIPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The site in src/main/assets: area 1F/101 in cooling, room 28 with set point 25, hex 16/20. */
@RunWith(RobolectricTestRunner.class)
public class PoliciesTest {

    /**
     * A new Screen for each test, because JUnit makes a new instance per test method.
     */
    private final Screen screen = new Screen();

    @After
    public void close() {
        // Runs after every test, including one that fails.
        screen.close();
    }

    private static void systemState(String mode, boolean systemSwitch) {
        // Mode and switch go into ReallinksEventBus, where policies read them at the next cycle.
        EventBusUtil.post(new SystemStateMessage(new SystemStateMessage.Content(mode, systemSwitch)));
    }

    /**
     * Posting the result replaces a device with a registered id. Tests that add new devices put
     * them straight into a controller map, because HubTest shows that a posted unknown id is not
     * registered.
     */
    private static Device device(String json) throws Exception {
        return new ObjectMapper().readValue(json, Device.class);
    }

    @Test
    public void hmiSwitchesTheAreaOnWhenTheRoomIsWarm() {
        // Room 28 is above set point 25, so both outputs turn on. The board estimate 18.5 is not
        // below the sensor dew point 17.6, so the dehumidifier output stays off.
        screen.cycles(1);
        assertEquals(true, value("equip-101", "topEquipStat"));
        assertEquals(true, value("equip-101", "frEquipStat"));
        assertEquals(false, value("equip-101", "dehumiEquipStat"));
    }

    @Test
    public void freshAirCoolingDehumidifies() {
        // The cycle result's text must contain these exact lines, labels, order and two-space
        // indent, so a change in any of them fails the test.
        assertTrue(screen.cycles(1).toString().contains("新风除湿: 打开\n  新风补湿: 关闭\n  新风去湿: 打开\n"));
    }

    @Test
    public void freshAirHeatingRaisesTheRateAndHumidifies() {
        // Heating, with supply air at 13 and room humidities 40 and 42. The expected text has a
        // fourth fresh-air line after the three checked in cooling.
        systemState("heating", true);
        screen.gateway.report("fa-1", Map.of("suAirTemp", 13));
        screen.gateway.report("sensor-101-1", Map.of("humidity", 40));
        screen.gateway.report("sensor-101-2", Map.of("humidity", 42));
        assertTrue(screen.cycles(1).toString().contains("新风除湿: 打开\n  新风补湿: 关闭\n  新风去湿: 关闭\n  新风加湿: 打开\n"));
    }

    @Test
    public void policiesMatchTheirModesAndTheSwitch() {
        // A policy matches only its own PolicyType, and only in some modes. Heating runs HMI and
        // fresh-air heating, dehumidity runs only fresh-air cooling, and ventilate runs none of
        // them.
        PolicyMode hmi = new PolicyMode(PolicyType.HMI);
        PolicyMode co = new PolicyMode(PolicyType.FRESHAIRCO);
        PolicyMode he = new PolicyMode(PolicyType.FRESHAIRHE);
        systemState("heating", true);
        assertTrue(new HMIPolicy().matches(hmi) && new FreshAirHePolicy().matches(he) && !new FreshAirCoPolicy().matches(co));
        // The type is checked as well as the mode: HMI rejects a fresh-air cooling PolicyMode even
        // in heating, where HMI itself runs.
        assertFalse(new HMIPolicy().matches(co));
        systemState("dehumidity", true);
        assertTrue(!new HMIPolicy().matches(hmi) && new FreshAirCoPolicy().matches(co) && !new FreshAirHePolicy().matches(he));
        systemState("ventilate", true);
        assertTrue(!new HMIPolicy().matches(hmi) && !new FreshAirCoPolicy().matches(co) && !new FreshAirHePolicy().matches(he));
        // With the system switch off HMI writes nothing, while fresh-air cooling still runs.
        systemState("refrigeration", false);
        screen.cycles(1);
        // The room is warm (28 against 25) but frEquipStat stays false, while fa-1's rate is still
        // set.
        assertEquals(false, value("equip-101", "frEquipStat"));
        assertEquals(true, value("fa-1", "suAirDhSetRate"));
    }

    @Test
    public void antiCondensationLockHoldsUntilTheReleaseBand() throws Exception {
        // Board estimate (16 + 18) / 2 + 0.5 = 17.5 is below a sensor's dew point (26 °C, 60 %: 17.6).
        screen.gateway.report("hex-1", Map.of("suTemp", 16, "reTemp", 18));
        // The estimate 17.5 is below dew point 17.6, so the lock sets: dehumidifier on, fresh-air
        // equipment off.
        screen.cycles(1);
        assertEquals(true, value("equip-101", "dehumiEquipStat"));
        assertEquals(false, value("equip-101", "frEquipStat"));
        // 18.0 is above the dew point but below dew point + 0.5: still locked.
        screen.gateway.report("hex-1", Map.of("suTemp", 17.0, "reTemp", 18.0));
        screen.cycles(1);
        assertEquals(true, value("equip-101", "dehumiEquipStat"));
        // The estimate (16 + 20) / 2 + 0.5 = 18.5 is not below 17.6 + 0.5 = 18.1, so the lock
        // releases and the outputs swap back.
        screen.gateway.report("hex-1", Map.of("suTemp", 16, "reTemp", 20));
        screen.cycles(1);
        assertEquals(false, value("equip-101", "dehumiEquipStat"));
        assertEquals(true, value("equip-101", "frEquipStat"));
        // With an offset of 1 the lock sets at 18.5 and holds at 19.0, below dew point + 1 + 0.5.
        EventBusUtil.post(device("{\"deviceId\": \"sensor-101-2\", \"deviceExpand\": {\"areaPath\": \"1F/101\", \"enable\": {\"refrigeration\": true}},"
                + " \"metaExpand\": {\"deviceType\": \"tempHumiSensor\"}, \"properties\": [{\"id\": \"temperature\", \"value\": 26},"
                + " {\"id\": \"humidity\", \"value\": 60}, {\"id\": \"dewProOffset\", \"value\": 1}]}"));
        // With hex-1 still at 16/20, the estimate 18.5 is below 17.6 + 1 = 18.6, so the lock sets
        // again.
        screen.cycles(1);
        assertEquals(true, value("equip-101", "dehumiEquipStat"));
        // The estimate (17 + 20) / 2 + 0.5 = 19.0 is below 19.1, so the lock holds.
        screen.gateway.report("hex-1", Map.of("suTemp", 17.0, "reTemp", 20.0));
        screen.cycles(1);
        assertEquals(true, value("equip-101", "dehumiEquipStat"));
    }

    @Test
    public void aDeviceWithIncompleteDataStopsOnlyItsOwnControl() throws Exception {
        // Area 1F/102, run before 1F/101, has a room temperature that is no number, a sensor in
        // 1F/101 and a second fresh-air unit have no entry for cooling, and fa-1 has no dew point.
        ReallinksEventBus.hmiController.getDevices().put("hmi-102", device("{\"deviceId\": \"hmi-102\", \"deviceExpand\": {\"areaPath\": \"1F/102\","
                + " \"enable\": {\"refrigeration\": true}}, \"metaExpand\": {\"deviceType\": \"hmi\"}, \"properties\": [{\"id\": \"temperature\", \"value\": \"--\"}, {\"id\": \"humidity\", \"value\": 50}]}"));
        // The shared tail enables these devices only for heating, so they have no refrigeration
        // entry.
        String heatingOnly = "\"deviceExpand\": {\"areaPath\": \"1F/101\", \"enable\": {\"heating\": true}}, \"metaExpand\": {\"deviceType\": \"tempHumiSensor\"},"
                + " \"properties\": [{\"id\": \"suAirDhSetRate\", \"value\": false}]}";
        ReallinksEventBus.hmiController.getDevices().put("sensor-101-3", device("{\"deviceId\": \"sensor-101-3\", " + heatingOnly));
        ReallinksEventBus.freshAirController.getDevices().put("fa-2", device("{\"deviceId\": \"fa-2\", " + heatingOnly));
        // fa-1 is re-posted with a dew point property that has no value, and with the rate and
        // switch false.
        EventBusUtil.post(device("{\"deviceId\": \"fa-1\", \"deviceExpand\": {\"enable\": {\"refrigeration\": true}},"
                + " \"properties\": [{\"id\": \"suAirDewP\"}, {\"id\": \"suAirDhSetRate\", \"value\": false}, {\"id\": \"suAirDhSwitch\", \"value\": false}]}"));
        // 1F/101 must still switch on, and fa-1's switch must still be written, even though its
        // dew point has no value.
        screen.cycles(1);
        assertEquals(true, value("equip-101", "topEquipStat"));
        assertEquals(true, value("fa-1", "suAirDhSwitch"));
    }

    @Test
    public void splitControlInCoolingHasItsOwnThresholds() {
        // With set point 25: top is on at 26.6 and 25.2 and off at 24.9, while fresh-air equipment
        // is on at 28 and off at 26.6 and 25.2. Only these points are tested, so each boundary
        // lies somewhere between them.
        screen.gateway.report("hmi-101", Map.of("temperature", 26.6));
        screen.cycles(1);
        assertEquals(true, value("equip-101", "topEquipStat"));
        assertEquals(false, value("equip-101", "frEquipStat"));
        screen.gateway.report("hmi-101", Map.of("temperature", 28));
        screen.cycles(1);
        assertEquals(true, value("equip-101", "frEquipStat"));
        screen.gateway.report("hmi-101", Map.of("temperature", 25.2));
        screen.cycles(1);
        assertEquals(false, value("equip-101", "frEquipStat"));
        assertEquals(true, value("equip-101", "topEquipStat"));
        screen.gateway.report("hmi-101", Map.of("temperature", 24.9));
        screen.cycles(1);
        assertEquals(false, value("equip-101", "topEquipStat"));
    }

    @Test
    public void dewPointControlsFreshAirDehumidificationWithHysteresis() {
        // At 100 % humidity the dew point equals the air temperature. 25 °C at 50 % must come out
        // within 0.05 of 13.9.
        assertEquals(20.0, CommonUtils.getDewpoint(20, 100), 1e-9);
        assertEquals(13.9, CommonUtils.getDewpoint(25, 50), 0.05);
        screen.cycles(1);
        // The rate is set at the start.
        assertEquals(true, value("fa-1", "suAirDhSetRate"));
        // 18 °C at 70 %: dew point 12.4, inside the band (12, 14]: unchanged.
        screen.gateway.report("fa-1", Map.of("suAirHumi", 70));
        screen.cycles(1);
        assertEquals(true, value("fa-1", "suAirDhSetRate"));
        // At 60 % the dew point falls to roughly 10, below the band's lower bound of 12, so the
        // rate turns off.
        screen.gateway.report("fa-1", Map.of("suAirHumi", 60));
        screen.cycles(1);
        assertEquals(false, value("fa-1", "suAirDhSetRate"));
    }

    @Test
    public void fiveSensorsOrMoreDropTheHighestAndLowestHumidity() throws Exception {
        systemState("heating", true);
        screen.gateway.report("sensor-101-1", Map.of("humidity", 40));
        screen.gateway.report("sensor-101-2", Map.of("humidity", 42));
        // These three added to the two reported sensors make five humidity readings, which is
        // enough for trimming to apply.
        for (int humidity : new int[]{44, 46, 60}) {
            ReallinksEventBus.hmiController.getDevices().put("s" + humidity, device("{\"deviceId\": \"s" + humidity
                    + "\", \"metaExpand\": {\"deviceType\": \"tempHumiSensor\"}, \"properties\": [{\"id\": \"humidity\", \"value\": " + humidity + "}]}"));
        }
        // The plain mean 46.4 would leave the switch as it is; the trimmed mean 44 turns it on.
        screen.cycles(1);
        // The switch turns on at a trimmed mean of 44 (40 and 60 dropped) but would not at 46.4,
        // so the threshold lies between the two.
        assertEquals(true, value("fa-1", "suAirAhSwitch"));
    }

    @Test
    public void anOutputGoesToTheBoundPropertyWhenTheDeviceLacksIt() throws Exception {
        // equip-101 no longer has topEquipStat, but its bind maps that output to relay2.
        // frEquipStat is still present, so it is written directly.
        EventBusUtil.post(device("{\"deviceId\": \"equip-101\", \"deviceExpand\": {\"areaPath\": \"1F/101\", \"enable\": {\"refrigeration\": true}},"
                + " \"metaExpand\": {\"deviceType\": \"equipStat\", \"bind\": {\"relevancy\": [{\"funcType\": \"topEquipStat\", \"sPropertyId\": \"relay2\"}]}},"
                + " \"properties\": [{\"id\": \"frEquipStat\", \"value\": false}, {\"id\": \"relay2\", \"value\": false}]}"));
        screen.cycles(1);
        assertEquals(true, value("equip-101", "relay2"));
        assertEquals(true, value("equip-101", "frEquipStat"));
    }

    @Test
    public void anExternalSensorTakesTheBoardTemperatureFromTheLinkedHeatExchanger() throws Exception {
        EventBusUtil.post(device("{\"deviceId\": \"hmi-101\", \"deviceExpand\": {\"areaPath\": \"1F/101\", \"enable\": {\"refrigeration\": true}},"
                + " \"metaExpand\": {\"deviceType\": \"hmi\"}, \"properties\": [{\"id\": \"temperature\", \"value\": 28}, {\"id\": \"humidity\", \"value\": 50},"
                + " {\"id\": \"tempSet\", \"value\": 25}, {\"id\": \"extSensor\", \"value\": false}, {\"id\": \"ntcTemp\"}]}"));
        screen.cycles(1);
        // (16 + 20) / 2 + 0.5 from hex-1, whose deviceLink names hmi-101.
        assertEquals(18.5f, value("hmi-101", "ntcTemp"));
        // 14/16 gives (14 + 16) / 2 + 0.5 = 15.5, which is below the dew point 17.6, so the lock
        // sets and frEquipStat goes off.
        screen.gateway.report("hex-1", Map.of("suTemp", 14, "reTemp", 16));
        screen.cycles(1);
        assertEquals(15.5f, value("hmi-101", "ntcTemp"));
        assertEquals(false, value("equip-101", "frEquipStat"));
    }
}
