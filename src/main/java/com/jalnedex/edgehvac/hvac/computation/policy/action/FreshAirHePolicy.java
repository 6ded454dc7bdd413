/*
 * Drives fresh-air units while the system runs in its heating mode. For each unit that is enabled
 * in the current mode and not switched off, it compares supply-air temperature with the unit's own
 * target and sets the dehumidification rate. Each unit is guarded by its own try, so one failure
 * does not stop the rest. It then averages the humidity of the HMI controller's
 * temperature-humidity sensors, dropping the highest and lowest reading when five or more report,
 * and switches humidification on each enabled unit. An exception outside the per-unit loop ends
 * the call after logging.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 制热工况下的新风控制：
 * 按送风温度与目标温度比较调节新风；
 * 再按室内温湿度传感器湿度（传感器不少于5个时去掉最高和最低值后取平均）开关新风加湿。
 */
public class FreshAirHePolicy extends Policy  {
    @Override
    public boolean matches(PolicyMode policyMode) {
        // Applies only to FRESHAIRHE policies while a current mode exists whose main part equals
        // the heating main.
        return policyMode.getType().equals(PolicyType.FRESHAIRHE)
                && getCurrentModeType() != null
                && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain());
    }

    /**
     * Always returns true; errors are only logged.
     */
    @Override
    public Boolean process(PolicyMode policyMode) {
        getConfig();

        try {
            FreshAirController freshAirController = getFreshAirController();
            // 按送风温度与目标温度比较调节新风
            freshAirController.getDevices().values().stream()
                    .filter(deviceI -> {
                        // Enabled unless the switch value equals Boolean.FALSE; a missing switch
                        // or null value counts as enabled.
                        boolean isEnable = true;
                        if (deviceI.getPropertyMetadataWithId("switch").isPresent()) {
                            isEnable = !Objects.equals(deviceI.getPropertyMetadataWithId("switch").get().getValue(), Boolean.FALSE);
                        }
                        return isEnabledInCurrentMode(deviceI)
                                && isEnable;
                    })
                    .forEach(deviceI -> {
                        try {

                            if (deviceI.getPropertyMetadataWithId("suAirTemp").isPresent()
                                    && deviceI.getPropertyMetadataWithId("suAirTemp").get().getValue() != null
                                    && deviceI.getPropertyMetadataWithId("suAirTarTempAlone").isPresent()
                                    && deviceI.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue() != null) {
                                float suAirTemp = new BigDecimal(String.valueOf(deviceI.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                                float suAirTar = new BigDecimal(String.valueOf(deviceI.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue())).floatValue();
                                // A two-degree band: with a target of 22, a supply temperature of
                                // 24.5 turns the rate off, 19.5 turns it on, and 20 through 24
                                // leave it unchanged.
                                if (suAirTemp > (suAirTar + 2)) {
                                    freshAirController.setSuAirDhSetRate(deviceI, false);
                                } else if (suAirTemp < (suAirTar - 2)) {
                                    freshAirController.setSuAirDhSetRate(deviceI, true);
                                }
                            }
                        }catch (Exception e){
                            XLog.e("freshAirHePolicy process setSuAirRhSwitch exception->",e);
                        }

                    });


            //加湿控制,获取所有温湿度传感器湿度
            List<Device> tempHumiSensors = ReallinksEventBus.hmiController.getDevices().values().stream()
                    .filter(x -> x.getMetaExpand("deviceType").get().equals("tempHumiSensor")).collect(Collectors.toList());
            // idx counts sensors with a non-null humidity reading; the sum, maximum and minimum
            // cover exactly those readings.
            int idx = 0;
            float totalHumi = 0;
            float maxHumi = 0;
            float minHumi = 0;
            for (Device deviceI : tempHumiSensors) {
                if (deviceI.getPropertyMetadataWithId("humidity").isPresent()) {
                    PropertyMetadata<String> propertyMetadata = deviceI.getPropertyMetadataWithId("humidity").get();
                    if (propertyMetadata.getValue() != null) {
                        BigDecimal humi = new BigDecimal(String.valueOf(propertyMetadata.getValue()));
                        totalHumi = new BigDecimal(totalHumi).add(humi).floatValue();
                        // Minimum and maximum start at 0 and take the current reading while still
                        // 0, then each later reading widens them.
                        if (minHumi == 0) {
                            minHumi = humi.floatValue();
                        }
                        if (maxHumi == 0) {
                            maxHumi = humi.floatValue();
                        }
                        if (humi.floatValue() > maxHumi) {
                            maxHumi = humi.floatValue();
                        }

                        if (humi.floatValue() < minHumi) {
                            minHumi = humi.floatValue();
                        }
                        ++idx;
                    }
                }
            }

            if (idx != 0) {
                // The quotient is rounded half up to one decimal.
                float avgHumi = new BigDecimal(totalHumi).divide(new BigDecimal(idx), 1, RoundingMode.HALF_UP).floatValue();
                // 传感器不少于5个时去掉最高和最低湿度后取平均
                if (idx >= 5) {
                    // Trimmed mean: readings 40, 42, 44, 46 and 60 sum to 232. The plain average
                    // of 46.4 would leave humidification alone, but dropping 60 and 40 gives 132
                    // over 3, or 44.0, which is below 45 and turns it on.
                    avgHumi = new BigDecimal(totalHumi - maxHumi - minHumi).divide(new BigDecimal(idx - 2), 1, RoundingMode.HALF_UP).floatValue();
                }

                // Copied into an effectively final local so the lambda below can read it.
                float finalAvgHumi = avgHumi;
                freshAirController.getDevices().values().stream()
                        .filter(x -> {
                            boolean isEnable = true;
                            if (x.getPropertyMetadataWithId("switch").isPresent()) {
                                isEnable = !Objects.equals(x.getPropertyMetadataWithId("switch").get().getValue(), Boolean.FALSE);
                            }

                            return isEnabledInCurrentMode(x)
                                    && isEnable;
                        })
                        .forEach(x -> {
                            // Between 45 and 55 inclusive the switch keeps its state.
                            if (finalAvgHumi > 55) {
                                freshAirController.setSuAirAhSwitch(x, false);
                            }

                            if (finalAvgHumi < 45) {
                                freshAirController.setSuAirAhSwitch(x, true);
                            }
                        });
            }
        } catch (Exception e) {
            // Only exceptions outside the per-unit try land here, for example from a non-numeric
            // humidity reading, and they skip the humidity pass entirely.
            XLog.e("freshAirHePolicy process exception->", e);
        }
        return true;

    }
}
