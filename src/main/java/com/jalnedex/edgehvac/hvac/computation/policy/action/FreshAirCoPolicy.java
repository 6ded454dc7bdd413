/*
 * Drives fresh-air units while the system runs in its refrigeration mode. For each unit that is
 * enabled in the current mode, is not switched off and exposes a dehumidification set rate, it
 * turns that rate on or off by comparing the supply-air dew point with a per-mode threshold from
 * configuration. The dew point is read directly or derived from supply temperature and humidity. A
 * unit with neither source falls back to comparing supply temperature with its own target, which
 * also toggles humidification. A second pass averages the humidity of the HMI controller's
 * temperature-humidity sensors and flips each enabled unit's dehumidification switch. Both passes
 * share one try block, so an exception stops all remaining work for this call.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * 制冷工况下的新风控制：
 * 按送风露点（或由送风温湿度换算的露点）与配置露点比较调节新风除湿；
 * 无露点数据时按送风温度与目标温度比较；
 * 再按室内温湿度传感器平均湿度开关新风去湿。
 */
public class FreshAirCoPolicy extends Policy {
    @Override
    public boolean matches(PolicyMode policyMode) {
        // Applies only to FRESHAIRCO policies while a current mode exists and its main part equals
        // the refrigeration main; the null check keeps getMain from being called on a missing
        // mode.
        return policyMode.getType().equals(PolicyType.FRESHAIRCO)
                && getCurrentModeType() != null
                && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain());
    }

    /**
     * Always returns true, whether or not any device was changed or an exception was logged.
     */
    @Override
    public Boolean process(PolicyMode policyMode) {
        Map<String, String> config = getConfig();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            FreshAirController freshAirController = getFreshAirController();

            // The config entry suAirDewP is parsed as a JSON object keyed by the current mode's
            // string form. For example, a value of 16 under that key makes 16 the upper threshold
            // and 14 the lower one below. A missing key yields a null node, so the call throws and
            // the catch skips the whole pass.
            int dewPointT = objectMapper.readTree(config.get("suAirDewP")).get(getCurrentModeType().toStr()).asInt();

            // 送风露点与配置露点比较，调节新风除湿(露点优先)
            freshAirController.getDevices().values().stream()
                    .filter(deviceI -> {
                        // A unit counts as enabled unless its switch value equals Boolean.FALSE; a
                        // missing switch property or a null value leaves it enabled.
                        boolean isEnable = true;
                        if (deviceI.getPropertyMetadataWithId("switch").isPresent()) {
                            isEnable = !Objects.equals(deviceI.getPropertyMetadataWithId("switch").get().getValue(), Boolean.FALSE);
                        }

                        return isEnabledInCurrentMode(deviceI)
                                && (deviceI.getPropertyMetadataWithId("suAirDhSetRate").isPresent())
                                && isEnable;
                    })
                    .forEach(deviceI -> {
                        // Set whenever a dew point source exists, even one with no value, so the
                        // temperature fallback runs only for units with no such source; an
                        // AtomicBoolean is used because the lambdas cannot assign a local
                        // variable.
                        AtomicBoolean hasDewPointProperty = new AtomicBoolean(false);
                        deviceI.getPropertyMetadataWithId("suAirDewP").ifPresent(dewpProperty -> {
                            hasDewPointProperty.set(true);
                            // As with the readings below, an empty dew point still suppresses the
                            // temperature fallback.
                            if (dewpProperty.getValue() == null) {
                                return;
                            }
                            // A value that is not numeric throws NumberFormatException, which
                            // reaches the outer catch and ends processing for every remaining
                            // unit.
                            float dewPointValue = new BigDecimal(String.valueOf(dewpProperty.getValue())).floatValue();
                            // Two-degree hysteresis: with a threshold of 16, a dew point of 17
                            // turns the rate on, 14 turns it off, and 15 leaves it as it was.
                            if (dewPointValue > dewPointT) {
                                freshAirController.setSuAirDhSetRate(deviceI, true);
                            } else if (dewPointValue <= (dewPointT - 2)) {
                                freshAirController.setSuAirDhSetRate(deviceI, false);
                            }
                        });

                        // The dew point is derived only when no direct reading property exists,
                        // and both supply temperature and humidity properties must be present for
                        // it.
                        if (!deviceI.getPropertyMetadataWithId("suAirDewP").isPresent()) {
                            deviceI.getPropertyMetadataWithId("suAirTemp").ifPresent(supplyAirTempProperty -> {
                                deviceI.getPropertyMetadataWithId("suAirHumi").ifPresent(humiProperty -> {
                                    hasDewPointProperty.set(true);
                                    Object supplyT = supplyAirTempProperty.getValue();
                                    Object supplyH = humiProperty.getValue();
                                    if (supplyT!=null&&supplyH!=null){
                                        // The derived value goes through the same threshold and
                                        // two-degree band as a directly read dew point.
                                        float dewPointValue = CommonUtils.
                                                getDewpoint(new BigDecimal(String.valueOf(supplyT)).doubleValue(), new BigDecimal(String.valueOf(supplyH)).doubleValue()).floatValue();
                                        if (dewPointValue > dewPointT) {
                                            freshAirController.setSuAirDhSetRate(deviceI, true);
                                        } else if (dewPointValue <= (dewPointT - 2) ) {
                                            freshAirController.setSuAirDhSetRate(deviceI, false);
                                        }
                                    }

                                });
                            });
                        }

                        // 无露点数据时按送风温度与目标温度比较
                        if (!hasDewPointProperty.get()) {
                            if (deviceI.getPropertyMetadataWithId("suAirTemp").isPresent()
                                    && deviceI.getPropertyMetadataWithId("suAirTemp").get().getValue() != null
                                    && deviceI.getPropertyMetadataWithId("suAirTarTempAlone").isPresent()
                                    && deviceI.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue() != null) {
                                float suAirTemp = new BigDecimal(String.valueOf(deviceI.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                                float suAirTar = new BigDecimal(String.valueOf(deviceI.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue())).floatValue();
                                // Also a two-degree band: with a target of 22, a supply
                                // temperature of 24.5 enables dehumidification and disables
                                // humidification, 19.5 does the reverse, and anything from 20 to
                                // 24 changes nothing.
                                if (suAirTemp > (suAirTar + 2)) {
                                    freshAirController.setSuAirDhSetRate(deviceI, true);
                                    //关闭新风补湿
                                    freshAirController.setSuAirRhSwitch(deviceI, false);
                                } else if (suAirTemp < (suAirTar - 2)) {
                                    // 关闭新风去湿
                                    freshAirController.setSuAirDhSetRate(deviceI, false);
                                    //开启新风补湿
                                    freshAirController.setSuAirRhSwitch(deviceI, true);
                                }
                            }

                        }

                    });


            //去湿除湿控制,获取所有温湿度传感器平均湿度
            List<Device> tempHumiSensors = ReallinksEventBus.hmiController.getDevices().values().stream()
                    .filter(x -> x.getMetaExpand("deviceType").get().equals("tempHumiSensor")).collect(Collectors.toList());

            // idx counts only sensors with a non-null humidity reading, so sensors without one do
            // not dilute the average.
            int idx = 0;
            float totalHumi = 0;
            for (Device deviceI : tempHumiSensors) {
                if (deviceI.getPropertyMetadataWithId("humidity").isPresent()) {
                    PropertyMetadata<String> propertyMetadata = deviceI.getPropertyMetadataWithId("humidity").get();
                    if (propertyMetadata.getValue() != null) {
                        BigDecimal humi = new BigDecimal(String.valueOf(propertyMetadata.getValue()));
                        totalHumi = new BigDecimal(totalHumi).add(humi).floatValue();
                        ++idx;
                    }
                }
            }

            // With no usable reading the dehumidification switches are left untouched.
            if (idx != 0) {
                // The quotient is rounded half up to one decimal. For example, 45 + 46 = 91, and
                // 91 / 2 gives 45.5.
                float avgHumi = new BigDecimal(totalHumi).divide(new BigDecimal(idx), 1, RoundingMode.HALF_UP).floatValue();
                freshAirController.getDevices().values().stream()
                        .filter(x -> {
                            boolean isEnable = true;
                            if (x.getPropertyMetadataWithId("switch").isPresent()) {
                                isEnable = !Objects.equals(x.getPropertyMetadataWithId("switch").get().getValue(), Boolean.FALSE);
                            }

                            return isEnabledInCurrentMode(x) && isEnable;
                        })
                        .forEach(x -> {
                            // Between 50 and 55 inclusive the switch keeps its state; for example,
                            // an average of 52.0 neither opens nor closes it.
                            if (avgHumi < 50) {
                                freshAirController.setSuAirDhSwitch(x, false);
                            }

                            if (avgHumi > 55) {
                                freshAirController.setSuAirDhSwitch(x, true);
                            }
                        });
            }
        } catch (Exception e) {
            XLog.e("freshAirCoPolicy process exception->", e);
        }

        return true;
    }
}
