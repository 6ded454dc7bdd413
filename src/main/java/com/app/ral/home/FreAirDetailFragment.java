/*
 * Shows a titled three-column grid of one device's properties, loaded from LocalControl by
 * deviceId, with an online/offline status image, and keeps both current from event-bus messages.
 * onViewCreated registers the fragment, fills datas and hands that same list to MoreDetailAdapter,
 * and onDestroyView unregisters it. Property report and write-reply handlers overwrite the values
 * of matching items in place. A system-state message reloads the whole list, and online/offline
 * messages swap the status drawable. Each visible change is posted through runOnUiThread.
 */
package com.app.ral.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.PropertyBaseBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;
import com.app.ral.home.adapter.MoreDetailAdapter;
import com.app.ral.utils.LocalControl;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class FreAirDetailFragment extends BaseFragment {

    /**
     * Scopes the loaded property list and is compared with the id on each device-scoped message;
     * messages for other devices are dropped.
     */
    private final String deviceId;
    private final String name;
    /**
     * The list instance given to the adapter; handlers change its items or contents and then
     * notify, so pointing this field at a new list would detach it from what the grid shows.
     */
    private ArrayList<PropertyBaseBean> datas;
    private MoreDetailAdapter moreDetailAdapter;
    private ImageView statusView;

    /**
     * name only becomes the title text; deviceId drives both data loading and message filtering.
     */
    public FreAirDetailFragment(String deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }

    @Override
    public int getContentView() {
        return R.layout.more_detail_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister in onDestroyView, so handler registration follows the
        // lifetime of the views the handlers update.
        EventBusUtil.register(this);
        datas = LocalControl.getInstance().getFreAirPropertiesData(deviceId);
        statusView = (ImageView) getView(R.id.status_img);
        // Initial state comes from LocalControl's cached online flag; afterwards only
        // OnlineMessage and OfflineMessage change this image.
        statusView.setBackgroundResource(LocalControl.getInstance().isOnline(deviceId) ? R.drawable.mode_on : R.drawable.mode_off);
        RecyclerView rvData = (RecyclerView) getView(R.id.more_detail_list);
        rvData.setNestedScrollingEnabled(false);
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), rvData, 3);   //三列
        moreDetailAdapter = new MoreDetailAdapter(getActivity(), deviceId);
        moreDetailAdapter.setList(datas);
        rvData.setAdapter(moreDetailAdapter);
        TextView titleTv = (TextView) getView(R.id.title_tv);
        titleTv.setText(name);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception from unregistering is swallowed so the view teardown still completes.
        try {
            EventBusUtil.unregister(this);
        } catch (Exception ignored) {

        }
    }

    //更新系统模式
    @Subscribe
    public void onMessageEvent(SystemStateMessage bean) {
        // Not filtered by deviceId: any system-state message with a non-empty mode and
        // systemSwitch true reloads this device's list, while an empty mode or a switched-off
        // system leaves it as it is.
        if (!TextUtils.isEmpty(bean.getContent().mode) && bean.getContent().systemSwitch) {
            // Bus handlers run on the posting thread, so the list is refilled and the adapter
            // notified on the UI thread. Cleared and refilled rather than reassigned, so the list
            // the adapter was given stays the one that changes.
            requireActivity().runOnUiThread(() -> {
                datas.clear();
                datas.addAll(LocalControl.getInstance().getFreAirPropertiesData(deviceId));
                moreDetailAdapter.notifyDataSetChanged();
            });

        }
    }

    //设备属性回报
    @Subscribe
    public void onMessageEvent(ReportPropertyMessage reply) {
        // Messages for another device or without a property map are ignored.
        if (deviceId.equals(reply.getDeviceId()) && reply.getProperties() != null) {
            // A lambda can't assign a local variable, so this holder carries out of forEach
            // whether any item matched.
            AtomicBoolean changed = new AtomicBoolean(false);
            // Only items whose key maps to a non-null value are touched, and report keys with no
            // matching item are ignored; e.g. properties {power: true, temp: 22} set the power
            // item to the first label and the temp item to "22".
            datas.stream()
                    .filter(it -> reply.getProperties().get(it.key) != null)
                    .forEach(it -> {
                                Object o = reply.getProperties().get(it.key);
                                // Booleans map to one of two fixed display labels; any other type
                                // is shown through String.valueOf, so 22.5 becomes "22.5".
                                if (o instanceof Boolean) {
                                    it.value = (Boolean) o ? "打开" : "关闭";
                                } else {
                                    it.value = String.valueOf(o);
                                }
                                changed.set(true);
                            }
                    );
            // The grid is refreshed only when at least one item matched.
            requireActivity().runOnUiThread(() -> {
                if (changed.get())
                    moreDetailAdapter.notifyDataSetChanged();
            });
        }
    }

    //属性回复信息
    @Subscribe
    public void onMessageEvent(WritePropertyMessageReply reply) {
        // Same in-place value update as the report handler, driven here by the reply to a property
        // write.
        if (deviceId.equals(reply.getDeviceId()) && reply.getProperties() != null) {
            AtomicBoolean changed = new AtomicBoolean(false);
            datas.stream()
                    .filter(it -> reply.getProperties().get(it.key) != null)
                    .forEach(it -> {
                                Object o = reply.getProperties().get(it.key);
                                if (o instanceof Boolean) {
                                    it.value = (Boolean) o ? "打开" : "关闭";
                                } else {
                                    it.value = String.valueOf(o);
                                }
                                changed.set(true);
                            }
                    );
            requireActivity().runOnUiThread(() -> {
                if (changed.get())
                    moreDetailAdapter.notifyDataSetChanged();
            });
        }
    }

    //设备变为上线状态消息
    @Subscribe
    public void onMessageEvent(OnlineMessage reply) {
        // Only the status image changes; the property list is left as it is.
        if (deviceId.equals(reply.getDeviceId())) {
            requireActivity().runOnUiThread(() -> {
                statusView.setBackgroundResource(R.drawable.mode_on);
            });
        }
    }

    //设备离线状态消息
    @Subscribe
    public void onMessageEvent(OfflineMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            requireActivity().runOnUiThread(() -> {
                statusView.setBackgroundResource(R.drawable.mode_off);
            });
        }
    }

}
