/*
 * Starts the app in order: reads the site into the static hub, registers the hub and seeds it with
 * the configured system state, adds one detail page per fresh-air and heat-exchange device, then
 * starts the periodic control cycle. onDestroy undoes the cycle and the registration, while the
 * loaded devices stay in the hub's static fields.
 */
package com.app.ral;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.app.ral.home.FreAirDetailFragment;
import com.app.ral.home.HexDetailFragment;
import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.computation.ControlCycle;

import java.io.IOException;
import java.io.InputStream;

/**
 * 启动页：读入站点，注册设备中心，发布初始系统状态，启动控制周期，并显示各新风机组与换热设备的详情页
 */
public class MainActivity extends FragmentActivity {

    private final ControlCycle controlCycle = new ControlCycle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate reloads the site and replaces every controller, so a recreated activity
        // starts from the file's values; a missing or unreadable file aborts start-up instead of
        // leaving empty controllers.
        try (InputStream site = getAssets().open("site.json")) {
            ReallinksEventBus.load(site);
        } catch (IOException e) {
            throw new IllegalStateException("site.json", e);
        }
        XLog.init();
        // 设备中心先于页面注册，页面重新加载时读到的已是更新后的设备
        EventBusUtil.register(ReallinksEventBus.INSTANCE);
        // Posted after registering so the hub's handler sets the current mode and switch before
        // any control period runs.
        EventBusUtil.post(ReallinksEventBus.initialSystemState());
        setContentView(R.layout.activity_main);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Device device : ReallinksEventBus.freshAirController.getDevices().values()) {
            transaction.add(R.id.pages, new FreAirDetailFragment(device.getDeviceId(), device.getName()));
        }
        for (Device device : ReallinksEventBus.hexController.getDevices().values()) {
            transaction.add(R.id.pages, new HexDetailFragment(device.getDeviceId(), device.getName()));
        }
        // commitNow attaches the pages synchronously, before the cycle is scheduled.
        transaction.commitNow();
        controlCycle.start();
    }

    @Override
    protected void onDestroy() {
        controlCycle.stop();
        EventBusUtil.unregister(ReallinksEventBus.INSTANCE);
        super.onDestroy();
    }
}
