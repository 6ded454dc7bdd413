/*
 * Base for periodic control policies: ControlCycle asks matches for each policy type and calls
 * process on a match. The helpers read the hub's static fields on every call, so policies always
 * see the latest loaded controllers and system state.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;

import java.util.Map;

/**
 * 控制策略：配置、当前系统状态与各控制器均取自设备中心 ReallinksEventBus
 */
public abstract class Policy {

    public abstract boolean matches(PolicyMode policyMode);

    /**
     * ControlCycle ignores the returned value.
     */
    public abstract Boolean process(PolicyMode policyMode);

    protected Map<String, String> getConfig() {
        return ReallinksEventBus.config;
    }

    protected ModeType getCurrentModeType() {
        // Null until a system state with a known mode arrives.
        return ReallinksEventBus.currentModeType;
    }

    protected boolean getCurrentSysSwitch() {
        return ReallinksEventBus.currentSysSwitch;
    }

    /**
     * 设备的 enable 表中当前模式为 true；没有该项视为未启用，没有 enable 表时抛出
     */
    protected boolean isEnabledInCurrentMode(Device device) {
        // Example: enable {refrigeration: true} in mode DEHUMIDITY looks up dehumidity and gives
        // false; a null current mode throws NullPointerException.
        return Boolean.TRUE.equals(((Map) device.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr()));
    }

    protected HMIController getHMIController() {
        return ReallinksEventBus.hmiController;
    }

    protected FreshAirController getFreshAirController() {
        return ReallinksEventBus.freshAirController;
    }

    protected HexController getHexController() {
        return ReallinksEventBus.hexController;
    }

    protected EnergyController getEnergyController() {
        return ReallinksEventBus.energyController;
    }
}
