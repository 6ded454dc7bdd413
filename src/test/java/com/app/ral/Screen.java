/*
 * Drives the launched app under Robolectric: building it runs MainActivity through setup, a
 * DeviceGateway starts for every device the hub then holds, and toString renders each page as
 * title, status and grid rows. cycles lets the control cycle run, and close stops the gateway
 * before destroying the activity.
 */
package com.app.ral;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.computation.ControlCycle;
import com.jalnedex.edgehvac.stub.DeviceGateway;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The app as a user runs it under Robolectric: the launcher activity with the site's devices behind
 * the gateway stand-in, and what its pages show as text.
 */
public class Screen {

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    /**
     * Initialised after controller, as fields are set in textual order, so the ids come from the
     * devices onCreate just loaded.
     */
    public final DeviceGateway gateway = new DeviceGateway(ReallinksEventBus.controllers()
            .flatMap(c -> c.getDevices().values().stream()).map(Device::getDeviceId).collect(Collectors.toList())).start();

    /** Lets the control cycle run that many periods. */
    public Screen cycles(int periods) {
        // Idles the main looper while advancing its clock by whole periods, so the delayed
        // ControlCycle run fires once per period.
        ShadowLooper.idleMainLooper(ControlCycle.PERIOD_MS * periods, TimeUnit.MILLISECONDS);
        return this;
    }

    /** The value the hub holds for a device's property. */
    public static Object value(String deviceId, String key) {
        // Throws NullPointerException for an unknown device and NoSuchElementException for a
        // missing property.
        return ReallinksEventBus.findDevice(deviceId).getPropertyMetadataWithId(key).get().getValue();
    }

    public void close() {
        gateway.stop();
        // Destroying runs onDestroy, which stops the control cycle and unregisters the hub
        // instance.
        controller.pause().stop().destroy();
    }

    /** Each page: its title, online or offline, then a line per grid cell. */
    @Override
    public String toString() {
        // Runs queued UI-thread work first, so reloads posted from other threads are visible.
        ShadowLooper.idleMainLooper();
        FragmentActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the whole window 1080 px wide with unbounded height, so each
        // RecyclerView creates child views for its rows before they are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        StringBuilder out = new StringBuilder();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            View view = page.requireView();
            // The status icon is told apart by the drawable resource it was created from: mode_on
            // means online.
            int icon = shadowOf(view.findViewById(R.id.status_img).getBackground()).getCreatedFromResId();
            out.append(text(view, R.id.title_tv)).append(icon == R.drawable.mode_on ? " [online]\n" : " [offline]\n");
            RecyclerView list = view.findViewById(R.id.more_detail_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                out.append("  ").append(text(list.getChildAt(i), R.id.name_tv)).append(": ")
                        .append(text(list.getChildAt(i), R.id.value_tv)).append('\n');
            }
        }
        return out.toString();
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
