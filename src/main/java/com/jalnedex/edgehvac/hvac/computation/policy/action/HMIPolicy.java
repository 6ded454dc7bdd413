/*
 * Runs one control pass over the HMI room terminals, area by area. It groups the terminals by
 * their areaPath value. For each terminal it collects the dew point, board temperature, room
 * temperature, set point and offsets into TempControlInfo entries. The board temperature comes
 * from the terminal, from the supply and return temperatures of linked heat exchangers, or from
 * the area's default supply and return temperatures. The dew point comes from the terminal or is
 * worked out from temperature and humidity. A per-area lock in lockMap, kept from one call to the
 * next, holds the condensation state with a hysteresis band; while it is set in cooling mode, the
 * terminals run on dehumidify only. Otherwise the top, FR and auxiliary heat outputs follow the
 * room temperature against the set point, with staged thresholds unless the area's equipStat
 * devices show exactly one kind.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;

/**
 * Hmi策略执行控制类
 */
public class HMIPolicy extends Policy {

    /**
     * 设备分组数据
     */
    private final HashMap<String, ArrayList<Device>> group = new HashMap<>();

    /**
     * 防凝露状态锁
     */
    private final Map<String, Boolean> lockMap = new HashMap<>();

    /**
     * Shared state for the lambdas in the mode check of process, which cannot assign a local
     * variable. It holds the first equipStat kind seen in the current area, "topEquipStat" or
     * "frEquipStat", and is reset to null before each area.
     */
    private String equipStatType = null;

    /**
     * Always returns true; failures are only logged. The config is reloaded and group is rebuilt
     * on every call, while lockMap keeps each area's lock between calls, so the hysteresis spans
     * calls. For each area the steps run in a fixed order: collect entries, set or release the
     * lock, work out filterMode, then drive the outputs of each enabled device.
     */
    @Override
    public Boolean process(PolicyMode policyMode) {
        //获取最新配置数据
        getConfig();

        //清空分组数据
        group.clear();
        // An exception stops only the area it occurs in for this run and is only logged.
        try {
            // Every output command below goes through this one controller.
            HMIController controller = getHMIController();
            //遍历所有HMI设备
            for (Device hmi : controller.getDevices().values()) {
                // A device without an areaPath expand value joins no group and gets no commands in
                // this run. Groups are keyed by the text form of the value, so values whose text
                // matches share a group.
                hmi.getDeviceExpand("areaPath").ifPresent(areaPath -> {
                    String id = String.valueOf(areaPath);
                    ArrayList<Device> device;
                    if ((device = group.get(id)) != null) {
                        device.add(hmi);
                    } else {
                        device = new ArrayList<>();
                        device.add(hmi);
                        group.put(id,device);
                    }
                });
            }
            //按照区域遍历执行
            for (Map.Entry<String,ArrayList<Device>> entry : group.entrySet()) {
                try {
                ArrayList<Device> deviceList = entry.getValue();
                ArrayList<TempControlInfo> tempControlInfo = new ArrayList<>();
                ArrayList<Device> newDeviceList = new ArrayList<>();
                // An area's lock starts released the first time the area is seen. The control loop
                // later unboxes lockMap.get for this key, and that relies on this entry being
                // present.
                lockMap.putIfAbsent(entry.getKey(),false);
                //计算
                deviceList.stream().filter(device -> {
                    // The AtomicBoolean lets the switch lambda below veto the device; the device
                    // passes only if neither check clears it.
                    AtomicBoolean enable = new AtomicBoolean(true);
                    // A missing enable map throws and ends this area's run in the catch below. A
                    // missing entry for the current mode leaves the device out.
                    if (!isEnabledInCurrentMode(device)) {
                        enable.set(false);
                    }
                    device.getPropertyMetadataWithId("switch").ifPresent(property -> {
                        //获取开关状态
                        if (property.getValue() != null) {
                            // Boolean.parseBoolean is true only for the text "true", ignoring
                            // case. So a switch value such as 1 or "on" leaves the device out of
                            // this pass, while a null value keeps it in.
                            boolean enableSwitch = Boolean.parseBoolean(String.valueOf(property.getValue()));
                            if(!enableSwitch) {
                                enable.set(false);
                            }
                        }
                    });
                    return enable.get();
                }).forEach(hmi -> {
                    //是否存在露点温度key
                    boolean hasDewPoint = hmi.getPropertyMetadataWithId("dewPoint").isPresent();
                    //是否存在室内温度key
                    boolean hasTemperature = hmi.getPropertyMetadataWithId("temperature").isPresent();
                    //是否存在设定值key
                    boolean hasSet = hmi.getPropertyMetadataWithId("tempSet").isPresent();
                    //是否存在供冷模式设定值key
                    boolean hasCoTempSet = hmi.getPropertyMetadataWithId("coTempSet").isPresent();
                    //是否存在供热模式设定值key
                    boolean hasHeTempSet = hmi.getPropertyMetadataWithId("heTempSet").isPresent();
                    //是否存在室内湿度key
                    boolean hasHumidity = hmi.getPropertyMetadataWithId("humidity").isPresent();
                    //是否存在板温key
                    boolean hasBoardTemp = hmi.getPropertyMetadataWithId("boardTemp").isPresent();
                    //是否存在外部感温key
                    boolean hasExtSensor = hmi.getPropertyMetadataWithId("extSensor").isPresent();
                    //是否存在外部感温检测temp key
                    boolean hasExtSensorSet = hmi.getPropertyMetadataWithId("extSensorSet").isPresent();
                    //是否存在露点偏移量温度key
                    boolean hasDewPointOffset = hmi.getPropertyMetadataWithId("dewProOffset").isPresent();
                    //是否存在舒适温度key
                    boolean hasComfortableDeviate = hmi.getPropertyMetadataWithId("secDeviceBandwidthSet").isPresent();

                    // AtomicReference lets the nested lambdas below replace these values. Each one
                    // holds a raw property value, or a Float where the code computes it.
                    AtomicReference<Object> boardTempValue = new AtomicReference<>();
                    AtomicReference<Object> dewPointValue = new AtomicReference<>();
                    AtomicReference<Object> temperatureValue = new AtomicReference<>();
                    AtomicReference<Object> tempSetValue = new AtomicReference<>();
                    AtomicReference<Object> dewpproOffsetValue = new AtomicReference<>();
                    AtomicReference<Object> secDeviateValue = new AtomicReference<>();
                    //优先按照后台数据获取露点字段获取露点值，如果露点字段不存在并且室内温湿度存在，计算露点值
                    if (hasDewPoint) {
                        // A dewPoint property that exists but holds null leaves the dew point
                        // null, and the temperature and humidity path is not tried.
                        dewPointValue.set(hmi.getPropertyMetadataWithId("dewPoint").get().getValue());
                    } else if (hasTemperature && hasHumidity) {
                        temperatureValue.set(hmi.getPropertyMetadataWithId("temperature").get().getValue());
                        Object humidityValue = hmi.getPropertyMetadataWithId("humidity").get().getValue();
                        // Both values are parsed from their text with Float.parseFloat. Text that
                        // is not a number throws, which ends this area's run in the catch.
                        if (temperatureValue.get() != null && humidityValue != null) {
                            //计算露点
                            dewPointValue.set(CommonUtils.getDewpoint(Float.parseFloat(String.valueOf(temperatureValue.get())), Float.parseFloat(String.valueOf(humidityValue))));
                        }

                    }
                    if (hasBoardTemp) {
                        boardTempValue.set(hmi.getPropertyMetadataWithId("boardTemp").get().getValue());
                    }
                    if (hasTemperature) {
                        temperatureValue.set(hmi.getPropertyMetadataWithId("temperature").get().getValue());
                    }
                    //按照不同模式获取设定值
                    if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain()) && hasCoTempSet) {
                        // The set point depends on the mode: coTempSet in cooling, heTempSet in
                        // heating, and tempSet otherwise or when the mode key is missing. For
                        // example, in cooling with only tempSet present, tempSet is used.
                        tempSetValue.set(hmi.getPropertyMetadataWithId("coTempSet").get().getValue());
                    } else if (getCurrentModeType().getMain().equals(ModeType.HEATING.getMain()) && hasHeTempSet) {
                        tempSetValue.set(hmi.getPropertyMetadataWithId("heTempSet").get().getValue());
                    } else if (hasSet) {
                        tempSetValue.set(hmi.getPropertyMetadataWithId("tempSet").get().getValue());
                    }
                    if (hasDewPointOffset) {
                        dewpproOffsetValue.set(hmi.getPropertyMetadataWithId("dewProOffset").get().getValue());
                    }
                    if (hasComfortableDeviate) {
                        secDeviateValue.set(hmi.getPropertyMetadataWithId("secDeviceBandwidthSet").get().getValue());
                    }
                    // Bindings in the bind expand map a function to another property id on the
                    // same device. Any non-null value found through a binding overrides the value
                    // read directly above. When one function has several bindings, the last one in
                    // the list wins.
                    if(hmi.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap<String, Object> bind = (LinkedHashMap<String, Object>) hmi.getMetaExpand("bind").get();
                        // A missing relevancy list is treated as empty, so the device keeps the
                        // values it read directly.
                        ArrayList<LinkedHashMap<String, Object>> relevancy = bind.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bind.get("relevancy") : new ArrayList<>();
                        for(LinkedHashMap<String, Object> relevancyInfo : relevancy) {
                            // A missing funcType or sPropertyId becomes an empty string, which
                            // matches no function and no property.
                            String funcType = relevancyInfo.get("funcType") != null ? relevancyInfo.get("funcType").toString() : "";
                            String sPropertyId = relevancyInfo.get("sPropertyId") != null ? relevancyInfo.get("sPropertyId").toString() : "";

                            if(Objects.equals(funcType,"dewPoint")) {
                                hmi.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
                                   if(property.getValue() != null) {
                                       dewPointValue.set(property.getValue());
                                   }
                                });
                            }
                            if(Objects.equals(funcType,"temperature")) {
                                hmi.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
                                    if(property.getValue() != null) {
                                        temperatureValue.set(property.getValue());
                                    }
                                });
                            }
                            if(Objects.equals(funcType,"boardTemp")) {
                                hmi.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
                                    if(property.getValue() != null) {
                                        boardTempValue.set(property.getValue());
                                    }
                                });
                            }
                            // A tempSet binding applies in every mode, while a coTempSet binding
                            // applies only in cooling and a heTempSet binding only in heating.
                            if(Objects.equals(funcType,"coTempSet") && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                hmi.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
                                    if(property.getValue() != null) {
                                        tempSetValue.set(property.getValue());
                                    }
                                });
                            } else if(Objects.equals(funcType,"heTempSet") && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                                hmi.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
                                    if(property.getValue() != null) {
                                        tempSetValue.set(property.getValue());
                                    }
                                });
                            } else if(Objects.equals(funcType,"tempSet")) {
                                hmi.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
                                    if(property.getValue() != null) {
                                        tempSetValue.set(property.getValue());
                                    }
                                });
                            }

                        }
                    }
                    //外部感温功能启用情况下执行防凝露
                    if ((hasExtSensor || hasExtSensorSet)) {
                        // enable stays true in two cases: extSensor holds a value whose text is
                        // not "true", or, with no extSensor, extSensorSet is a nonzero number.
                        // extSensorSet is not read when extSensor exists. In both cases the board
                        // temperature read from the device is dropped, so only a linked heat
                        // exchanger can supply one below.
                        boolean enable = true;
                        //优先判断启停指令，如果启停指令为true，则不计算防凝露
                        if (hasExtSensor) {
                            PropertyMetadata property = hmi.getPropertyMetadataWithId("extSensor").get();
                            if (property.getValue() != null && !Boolean.parseBoolean(String.valueOf(property.getValue()))) {
                                boardTempValue.set(null);
                            } else {
                                enable = false;
                            }
                        } else {
                            PropertyMetadata property = hmi.getPropertyMetadataWithId("extSensorSet").get();
                            // intValue truncates, so a value of 0.7 counts as zero and leaves this
                            // path off.
                            if (property.getValue() != null && new BigDecimal(String.valueOf(property.getValue())).intValue() != 0) {
                                boardTempValue.set(null);
                            } else {
                                enable = false;
                            }
                        }
                        if (enable) {
                            // Only heat exchangers that are enabled for the current mode and whose
                            // deviceType is "hex" take part. A device with no enable expand, or no
                            // entry for the current mode, throws here and ends this area's run in
                            // the catch.
                            getHexController().getDevices().values().stream().filter(temp -> {
                                boolean hasHexEnable = true;
                                if (!(boolean) ((Map) temp.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr())) {
                                    hasHexEnable = false;
                                } else {
                                    if(!temp.getMetaExpand("deviceType").isPresent()) {
                                        hasHexEnable = false;
                                    } else if(!Objects.equals(temp.getMetaExpand("deviceType").get(), "hex")) {
                                        hasHexEnable = false;
                                    }

                                }
                                return hasHexEnable;
                            }).forEach(hex -> {
                                // Each deviceLink entry names a linked device by deviceId, and
                                // only entries that name this HMI are used. So one HMI can take
                                // its board temperature from several exchangers.
                                hex.getDeviceExpand("deviceLink").ifPresent(link -> {
                                    for (LinkedHashMap<String, Object> deviceLink : (ArrayList<LinkedHashMap<String, Object>>) link) {
                                        if (Objects.equals(hmi.getDeviceId(), deviceLink.get("deviceId").toString())) {
                                            Object sTemp = null;
                                            Object rTemp = null;
                                            Float boardTemp = null;
                                            // Bound properties are read first here, and the direct
                                            // suTemp and reTemp properties override them when
                                            // non-null. This is the reverse of the order used for
                                            // the HMI values above.
                                            if(hex.getMetaExpand("bind").isPresent()) {
                                                LinkedHashMap<String, Object> bind = (LinkedHashMap<String, Object>) hex.getMetaExpand("bind").get();
                                                ArrayList<LinkedHashMap<String, Object>> relevancy = bind.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bind.get("relevancy") : new ArrayList<>();
                                                for(LinkedHashMap<String, Object> relevancyInfo : relevancy) {
                                                    String funcType = relevancyInfo.get("funcType") != null ? relevancyInfo.get("funcType").toString() : "";
                                                    String sPropertyId = relevancyInfo.get("sPropertyId") != null ? relevancyInfo.get("sPropertyId").toString() : "";
                                                    if(Objects.equals(funcType,"suTemp")) {
                                                        if(hex.getPropertyMetadataWithId(sPropertyId).isPresent()) {
                                                            if(hex.getPropertyMetadataWithId(sPropertyId).get().getValue() != null) {
                                                                sTemp = hex.getPropertyMetadataWithId(sPropertyId).get().getValue();
                                                            }
                                                        }
                                                    }
                                                    if(Objects.equals(funcType,"reTemp")) {
                                                        if(hex.getPropertyMetadataWithId(sPropertyId).isPresent()) {
                                                            if(hex.getPropertyMetadataWithId(sPropertyId).get().getValue() != null) {
                                                                rTemp = hex.getPropertyMetadataWithId(sPropertyId).get().getValue();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (hex.getPropertyMetadataWithId("suTemp").isPresent()) {
                                                if(hex.getPropertyMetadataWithId("suTemp").get().getValue() != null) {
                                                    sTemp = hex.getPropertyMetadataWithId("suTemp").get().getValue();
                                                }
                                            }
                                            if (hex.getPropertyMetadataWithId("reTemp").isPresent()) {
                                                if(hex.getPropertyMetadataWithId("reTemp").get().getValue() != null) {
                                                    rTemp = hex.getPropertyMetadataWithId("reTemp").get().getValue();
                                                }
                                            }
                                            if (sTemp != null && rTemp != null) {
                                                // Mean of supply and return plus 0.5, as the board
                                                // temperature estimate. The division by 2 is exact,
                                                // so "7" and "12" give 9.5 + 0.5 = 10.0.
                                                boardTemp = new BigDecimal(String.valueOf(sTemp)).add(new BigDecimal(String.valueOf(rTemp))).divide(new BigDecimal(2)).add(new BigDecimal("0.5")).floatValue();
                                                // The estimate replaces the device's board
                                                // temperature. With several linked exchangers, each
                                                // one that has both temperatures overwrites it, so
                                                // the last one wins.
                                                boardTempValue.set(boardTemp);
                                            }
                                            // This check runs only in cooling. When the estimated
                                            // board temperature is at or below the dew point, the
                                            // terminal's outputs go off at once and the device is
                                            // put aside in newDeviceList, so the mode check and
                                            // control loop below skip it in this run. Unlike the
                                            // lock check further down, this comparison uses no
                                            // offset.
                                            if (boardTemp != null && dewPointValue.get() != null && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                                if (boardTemp <= Float.parseFloat(String.valueOf(dewPointValue.get()))) {
                                                    controller.setFREquipStat(hmi, false);
                                                    controller.setTopEquipStat(hmi, false);
                                                    controller.setAuxiliaryHotEquipStat(hmi, false);
                                                    // The NTC value is written only when
                                                    // checkIsControlNtc says yes for this device.
                                                    if(checkIsControlNtc(hmi)) {
                                                        controller.setNTCTemp(hmi, boardTempValue.get());
                                                    }
                                                    newDeviceList.add(hmi);
                                                }
                                            }
                                        }
                                    }
                                });

                            });
                        }
                    }

                    // A device with both values gives a complete entry. A device that has only a
                    // board temperature copies it, plus its other values, into every earlier entry
                    // that lacks a board temperature, and then adds no entry of its own. Pairing
                    // therefore depends on order: a dew-point-only device followed by a board-only
                    // device gives one complete entry, but the reverse order gives two partial
                    // entries.
                    if (boardTempValue.get() != null && dewPointValue.get() != null) {
                        TempControlInfo tempControl = new TempControlInfo();
                        tempControl.setBoardTempValue(boardTempValue.get());
                        tempControl.setDewpoint(dewPointValue.get());
                        tempControl.setTemp(temperatureValue.get());
                        tempControl.setTempSet(tempSetValue.get());
                        tempControl.setDewpproOffset(dewpproOffsetValue.get());
                        tempControl.setSecOffset(secDeviateValue.get());
                        tempControlInfo.add(tempControl);
                    } else if (boardTempValue.get() != null || dewPointValue.get() != null || temperatureValue.get() != null || tempSetValue.get() != null || dewpproOffsetValue.get() != null || secDeviateValue.get() != null) {

                        // flag marks that this device's values went into an existing entry. Once
                        // set, it stays set for the rest of this device's pass.
                        AtomicBoolean flag = new AtomicBoolean(false);
                        tempControlInfo.stream().filter(t -> t.getBoardTempValue() == null || t.getDewpoint() == null).forEach(t -> {
                                    if (t.getBoardTempValue() == null && boardTempValue.get() != null) {
                                        flag.set(true);
                                        t.setBoardTempValue(boardTempValue.get());
                                        if (t.getDewpoint() == null && dewPointValue.get() != null) {
                                            flag.set(true);
                                            t.setDewpoint(dewPointValue.get());
                                        }
                                        if (flag.get()) {
                                            if (t.getTemp() == null && temperatureValue.get() != null) {
                                                t.setTemp(temperatureValue.get());
                                            }
                                            if (t.getTempSet() == null && tempSetValue.get() != null) {
                                                t.setTempSet(tempSetValue.get());
                                            }
                                            if (t.getDewpproOffset() == null && dewpproOffsetValue.get() != null) {
                                                t.setDewpproOffset(dewpproOffsetValue.get());
                                            }
                                            if (t.getSecOffset() == null && secDeviateValue.get() != null) {
                                                t.setSecOffset(secDeviateValue.get());
                                            }
                                        }
                                    }
                                }
                        );
                        // No existing entry took this device's values, so they become a new entry,
                        // which may still lack a board temperature or a dew point.
                        if (!flag.get()) {
                            TempControlInfo tempControl = new TempControlInfo();
                            tempControl.setBoardTempValue(boardTempValue.get());
                            tempControl.setDewpoint(dewPointValue.get());
                            tempControl.setTemp(temperatureValue.get());
                            tempControl.setTempSet(tempSetValue.get());
                            tempControl.setDewpproOffset(dewpproOffsetValue.get());
                            tempControl.setSecOffset(secDeviateValue.get());
                            tempControlInfo.add(tempControl);
                        }
                    }
                });

                //切除无效设备
                if(!newDeviceList.isEmpty()) {
                    // removeAll changes the area's own list in group; the devices removed here are
                    // appended again after the control loop.
                    deviceList.removeAll(newDeviceList);
                }

                List<TempControlInfo> newTempControlInfo = new ArrayList<>();
                // allMatch is also true for an empty list, and then the loop below has nothing to
                // do.
                boolean allEmpty = tempControlInfo.stream().allMatch(t -> t.getDewpoint() == null || t.getBoardTempValue() == null);
                if(allEmpty) {
                    // When no entry pairs a board temperature with a dew point, each entry that
                    // has a dew point gets a companion entry. Its board temperature is estimated
                    // from the area's default supply and return temperatures. For example,
                    // defaults of 7 and 12 give 10.0; with a dew point of 11, the lock check below
                    // then sets the lock.
                    for(TempControlInfo tempControl : tempControlInfo) {
                        if(tempControl.getDewpoint() != null) {
                            EnergyController energyController = getEnergyController();
                            HexController hexController = getHexController();
                            //优先获取换热设备的默认进回水温度
                            Object sTemp = hexController.getDefaultSuTemp(entry.getKey());
                            Object rTemp = hexController.getDefaultReTemp(entry.getKey());
                            //获取不到时使用能源站的默认进回水温度
                            if(sTemp == null || rTemp == null) {
                                sTemp = energyController.getDefaultSuTemp(entry.getKey());
                                rTemp = energyController.getDefaultReTemp(entry.getKey());
                            }
                            if(sTemp != null && rTemp != null) {
                                TempControlInfo info = new TempControlInfo();
                                // Same estimate as the linked heat exchanger case: (supply +
                                // return) / 2, exact, plus 0.5.
                                Float boardTemp = new BigDecimal(String.valueOf(sTemp)).add(new BigDecimal(String.valueOf(rTemp))).divide(new BigDecimal(2)).add(new BigDecimal("0.5")).floatValue();
                                info.setBoardTempValue(boardTemp);
                                info.setDewpoint(tempControl.getDewpoint());
                                // Only the board temperature, dew point and offset are copied, so
                                // this entry never drives the set point logic, which needs both
                                // temp and tempSet.
                                info.setDewpproOffset(tempControl.getDewpproOffset());
                                newTempControlInfo.add(info);
                            }
                        }
                    }
                }
                if(!newTempControlInfo.isEmpty()) {
                    tempControlInfo.addAll(newTempControlInfo);
                }
                //无凝露风险时解除防凝露状态锁
                boolean releaseLock = true;
                // Entries are checked in list order. The first one at or below dew point plus
                // offset sets the lock and stops the scan, so later entries keep condensation
                // false. If no entry has both values, releaseLock stays true and the lock is
                // released.
                for(TempControlInfo t : tempControlInfo) {
                    if(t.getBoardTempValue() == null || t.getDewpoint() == null) {
                        continue;
                    }
                    // A missing offset counts as 0, so the lock sets when the board temperature is
                    // equal to or below the dew point itself.
                    float dewpproOffsetValue1 = t.getDewpproOffset() == null ? 0 : new BigDecimal(String.valueOf(t.getDewpproOffset())).floatValue();
                    if (Float.parseFloat(String.valueOf(t.getBoardTempValue())) <= Float.parseFloat(String.valueOf(t.getDewpoint())) + dewpproOffsetValue1) {
                        t.setCondensation(true);
                        lockMap.put(entry.getKey(),true);
                        releaseLock = false;
                        break;
                    } else {
                        if(Boolean.TRUE.equals(lockMap.get(entry.getKey()))) {
                            // While the area is locked, the lock holds until the board temperature
                            // reaches at least dew point + offset + 0.5. For example, with a dew
                            // point of 18 and an offset of 1, the lock sets at a board temperature
                            // of 19 or below and releases only from 19.5 upwards. This gives a
                            // hysteresis band rather than a single switch point.
                            if(Float.parseFloat(String.valueOf(t.getBoardTempValue())) < Float.parseFloat(String.valueOf(t.getDewpoint()))+dewpproOffsetValue1+0.5f) {
                                // An entry inside the band keeps the lock but lets the scan go on,
                                // so a later entry can still set the lock outright.
                                releaseLock = false;
                            } else {
                                t.setCondensation(false);
                                continue;
                            }
                        }
                    }
                }

                // The lock is released only when the scan found no entry at or below the threshold
                // and, while locked, no entry still inside the 0.5 band.
                if(releaseLock) {
                    lockMap.put(entry.getKey(),false);
                }
                //判断是否过滤FRU/TOP模式
                AtomicBoolean filterMode = new AtomicBoolean(false);
                // It is reset for each area because the field outlives each area's pass.
                equipStatType = null;
                // Only devices whose deviceType is "equipStat" take part; the devices put aside in
                // newDeviceList are not among them. The first topEquipStat or frEquipStat seen, as
                // a property or as a bound funcType, sets equipStatType. Any later sign of the
                // other kind, even on the same device, sets filterMode.
                deviceList.stream().filter(dev -> dev.getMetaExpand("deviceType").isPresent() && Objects.equals(dev.getMetaExpand("deviceType").get(), "equipStat")).forEach(dev -> {
                   dev.getPropertyMetadataWithId("topEquipStat").ifPresent(property -> {
                            if(equipStatType != null && !equipStatType.equals("topEquipStat")) {
                               filterMode.set(true);
                           } else {
                               equipStatType = "topEquipStat";
                           }
                   });
                    dev.getPropertyMetadataWithId("frEquipStat").ifPresent(property -> {
                        if(equipStatType != null && !equipStatType.equals("frEquipStat")) {
                            filterMode.set(true);
                        } else {
                            equipStatType = "frEquipStat";
                        }
                    });
                    if(dev.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap<String, Object> bind = (LinkedHashMap<String, Object>) dev.getMetaExpand("bind").get();
                        ArrayList<LinkedHashMap<String, Object>> relevancy = bind.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bind.get("relevancy") : new ArrayList<>();
                        for(LinkedHashMap<String, Object> relevancyInfo : relevancy) {
                            String funcType = relevancyInfo.get("funcType") != null ? relevancyInfo.get("funcType").toString() : "";
                            if(Objects.equals(funcType,"topEquipStat")) {
                                if(equipStatType != null && !equipStatType.equals("topEquipStat")) {
                                    filterMode.set(true);
                                } else {
                                    equipStatType = "topEquipStat";
                                }
                            }
                            if(Objects.equals(funcType,"frEquipStat")) {
                                if(equipStatType != null && !equipStatType.equals("frEquipStat")) {
                                    filterMode.set(true);
                                } else {
                                    equipStatType = "frEquipStat";
                                }
                            }
                        }
                    }
                });
                // With no equipStat sign at all, filterMode is also set. So the single-threshold
                // control runs only when the area shows exactly one of the two kinds.
                if(equipStatType == null) {
                    filterMode.set(true);
                }
                //遍历控制
                deviceList.stream().filter(device -> {
                    // The cast needs an enable expand with an entry for the current mode on every
                    // device in the list. Otherwise it throws and ends the area's run.
                    return (boolean) ((Map) device.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr());
                }).forEach(hmi -> {
                    AtomicBoolean switchControl = new AtomicBoolean(true);
                    // This uses the same switch rule as the first filter: only a non-null value
                    // whose text is not "true" turns off control for this device.
                    hmi.getPropertyMetadataWithId("switch").ifPresent(property -> {
                        if (property.getValue() != null) {
                            //获取开关状态
                            boolean enableSwitch = Boolean.parseBoolean(String.valueOf(property.getValue()));
                            if(!enableSwitch) {
                                switchControl.set(false);
                            }
                        }
                    });
                    //执行控制
                    if(tempControlInfo.size() != 0 && switchControl.get()) {
                        // The lock drives the outputs only in cooling. While it is set, every
                        // controlled device in the area, not just the one whose entry condensed,
                        // is held on dehumidify with top, FR and auxiliary heat off. lockMap.get
                        // cannot return null here because of the putIfAbsent above.
                        if(lockMap.get(entry.getKey()) && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            controller.setFREquipStat(hmi, false);
                            controller.setTopEquipStat(hmi, false);
                            controller.setDehumiEquipStat(hmi, true);
                            controller.setAuxiliaryHotEquipStat(hmi, false);
                            // At most one entry carries condensation: the one that set the lock in
                            // this run's scan. When the lock is held only by the band, no entry
                            // carries it and no NTC value is written.
                            for(TempControlInfo info : tempControlInfo) {
                                if(info.isCondensation()) {
                                    if(checkIsControlNtc(hmi)) {
                                        controller.setNTCTemp(hmi, info.boardTempValue);
                                    }
                                }
                            }
                        } else {
                            controller.setDehumiEquipStat(hmi, false);
                            // The first entry with both a room temperature and a set point steers
                            // every device in the area. If no entry has both, only dehumidify is
                            // switched off.
                            tempControlInfo.stream()
                                    .filter(t -> t.getTemp() != null && t.getTempSet() != null)
                                    .findFirst()
                                    .ifPresent(t -> {
                                        // Values are parsed from their text, so numbers stored as
                                        // strings behave the same as numeric objects.
                                        float temp = Float.parseFloat(String.valueOf(t.getTemp()));
                                        float tempSet = Float.parseFloat(String.valueOf(t.getTempSet()));
                                        // A missing band defaults to 3.
                                        float secOffset = t.getSecOffset() == null ? 3 : new BigDecimal(String.valueOf(t.getSecOffset())).floatValue();
                                        if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                            controller.setAuxiliaryHotEquipStat(hmi, false);
                                            // Without filterMode, top and FR switch together: on
                                            // at set point plus 0.5 or above, off below the set
                                            // point, and unchanged in between. With a set point of
                                            // 26, 26.5 turns them on, 25.9 turns them off, and
                                            // 26.2 keeps their last state.
                                            if(!filterMode.get()) {
                                                if(temp >= tempSet+0.5f) {
                                                    controller.setTopEquipStat(hmi, true);
                                                    controller.setFREquipStat(hmi, true);
                                                }
                                                if(temp < tempSet) {
                                                    controller.setTopEquipStat(hmi, false);
                                                    controller.setFREquipStat(hmi, false);
                                                }
                                            } else {
                                                // With filterMode, FR starts only at set point plus
                                                // band and stops below set point plus 0.5, while top
                                                // keeps the 0.5 start and set point stop. With a set
                                                // point of 26 and a band of 3, 29 starts both, 26.3
                                                // stops FR and leaves top as it was, and 25.9 stops
                                                // top.
                                                if(temp >= tempSet+secOffset) {
                                                    controller.setFREquipStat(hmi, true);
                                                }
                                                if(temp >= tempSet+0.5f) {
                                                    controller.setTopEquipStat(hmi, true);
                                                }
                                                if(temp < tempSet+0.5f) {
                                                    controller.setFREquipStat(hmi, false);
                                                }
                                                if(temp < tempSet) {
                                                    controller.setTopEquipStat(hmi, false);
                                                }
                                            }
                                        } else {
                                            // Heating mirrors cooling: top, FR and auxiliary heat
                                            // start together at set point minus 0.5 or below and
                                            // stop above the set point. With a set point of 20,
                                            // 19.5 starts them, 20.1 stops them, and 19.8 keeps
                                            // their state.
                                            if(!filterMode.get()) {
                                                if(temp <= tempSet-0.5f) {
                                                    controller.setTopEquipStat(hmi, true);
                                                    controller.setFREquipStat(hmi, true);
                                                    controller.setAuxiliaryHotEquipStat(hmi, true);
                                                }
                                                if(temp > tempSet) {
                                                    controller.setTopEquipStat(hmi, false);
                                                    controller.setFREquipStat(hmi, false);
                                                    controller.setAuxiliaryHotEquipStat(hmi, false);
                                                }
                                            } else {
                                                // With filterMode in heating, top is the staged
                                                // output: it starts only at set point minus band and
                                                // stops above set point minus 0.5. FR and auxiliary
                                                // heat keep the 0.5 start and set point stop. With a
                                                // set point of 20 and a band of 3, 17 starts all
                                                // three, 19.6 stops top only, and 20.1 stops FR and
                                                // auxiliary heat.
                                                if(temp <= tempSet-secOffset) {
                                                    controller.setTopEquipStat(hmi, true);
                                                }
                                                if(temp <= tempSet-0.5f) {
                                                    controller.setFREquipStat(hmi, true);
                                                    controller.setAuxiliaryHotEquipStat(hmi, true);
                                                }
                                                if(temp > tempSet-0.5f) {
                                                    controller.setTopEquipStat(hmi, false);
                                                }
                                                if(temp > tempSet) {
                                                    controller.setFREquipStat(hmi, false);
                                                    controller.setAuxiliaryHotEquipStat(hmi, false);
                                                }
                                            }
                                        }
                                        // The NTC value comes from the entry that steered the
                                        // outputs, and it may be null when that entry has no board
                                        // temperature.
                                        if(checkIsControlNtc(hmi)) {
                                            controller.setNTCTemp(hmi,t.boardTempValue);
                                        }
                                    });
                        }

                    } else {
                        // With no entries, or with the switch off, all four outputs go off. The
                        // NTC value is written once per entry, so the last entry's board
                        // temperature is the final write.
                        controller.setFREquipStat(hmi, false);
                        controller.setTopEquipStat(hmi, false);
                        controller.setDehumiEquipStat(hmi, false);
                        controller.setAuxiliaryHotEquipStat(hmi, false);
                        for(TempControlInfo info : tempControlInfo) {
                            if(checkIsControlNtc(hmi)) {
                                controller.setNTCTemp(hmi,info.boardTempValue);
                            }
                        }
                    }
                });

                //恢复被切除设备
                if(!newDeviceList.isEmpty()) {
                    // addAll appends the set-aside devices to the end of the area's list; the
                    // lists are rebuilt on the next call anyway.
                    deviceList.addAll(newDeviceList);
                }
                } catch (Exception e) {
                    XLog.e("HMIPolicy process exception->",e);
                }
            }
        } catch (Exception e) {
            // Reached when getting the controller or grouping the devices throws; then no area is
            // processed in this call.
            XLog.e("HMIPolicy process exception->",e);

        }
        // The result does not show whether any area failed.
        return true;
    }

    /**
     * Reports whether the device's NTC value should be written. A non-null extSensor whose text is
     * not "true" answers yes at once. Otherwise, including when extSensor is "true" or absent, a
     * non-null extSensorSet decides, and a nonzero value after truncation to int means yes. Unlike
     * the check in process, a true extSensor does not stop extSensorSet from being read.
     */
    private boolean checkIsControlNtc(Device hmi) {
        AtomicBoolean enable = new AtomicBoolean(false);
        hmi.getPropertyMetadataWithId("extSensor").ifPresent(property -> {
            if (property.getValue() != null) {
                boolean enableSensor = Boolean.parseBoolean(String.valueOf(property.getValue()));
                if(!enableSensor) {
                    enable.set(true);
                } else {
                    enable.set(false);
                }
            }
        });
        if(!enable.get()) {
            hmi.getPropertyMetadataWithId("extSensorSet").ifPresent(property -> {
                if (property.getValue() != null) {
                    if (new BigDecimal(String.valueOf(property.getValue())).intValue() != 0) {
                        enable.set(true);
                    } else {
                        enable.set(false);
                    }
                }
            });
        }
        return enable.get();
    }

    /**
     * The conditions are checked left to right, so getCurrentModeType is known to be non-null
     * before its main type or text is compared. Ventilation is excluded by comparing main types,
     * and dehumidification only by comparing the full text form.
     */
    @Override
    public boolean matches(PolicyMode policyMode) {
        return policyMode.getType().equals(PolicyType.HMI) &&
                getCurrentModeType() != null &&
                !getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain()) &&
                !Objects.equals(getCurrentModeType().toStr(),ModeType.DEHUMIDITY.toStr()) &&
                getCurrentSysSwitch();

    }

    /**
     * 目标温度信息
     */
    @Data
    public static class TempControlInfo {

        /**
         * 板温
         */
        private Object boardTempValue;

        /**
         * 露点
         */
        private Object dewpoint;

        /**
         * 室内温度
         */
        private Object temp;

        /**
         * 设定值
         */
        private Object tempSet;

        /**
         * 露点偏移量
         */
        private Object dewpproOffset;

        /**
         * 舒适偏移量
         */
        private Object secOffset;

        /**
         * 是否处于防凝露状态
         */
        private boolean condensation = false;
    }

}
