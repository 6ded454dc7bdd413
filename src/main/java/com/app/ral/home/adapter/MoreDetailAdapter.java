/*
 * Binds a list of display rows to a grid of name/value cells. The page hands over its list with
 * setList, and every bind reads the current entry, so in-place edits to that list show once
 * setList is called again.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.models.PropertyBaseBean;
import com.app.ral.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备属性表格：每格显示名称与值
 */
public class MoreDetailAdapter extends RecyclerView.Adapter<MoreDetailAdapter.ViewHolder> {

    private final LayoutInflater inflater;

    /**
     * Starts empty so the grid shows no cells before the first setList; a null list passed later
     * would make getItemCount throw.
     */
    private List<PropertyBaseBean> list = new ArrayList<>();

    public MoreDetailAdapter(Context context, String deviceId) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 保留传入的列表本身，页面原地修改后再通知刷新
     */
    public void setList(List<PropertyBaseBean> list) {
        this.list = list;
        // Full rebind: every visible cell is rebound, with no per-item diff.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the cell itself.
        return new ViewHolder(inflater.inflate(R.layout.item_more_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.nameTv.setText(list.get(position).name);
        holder.valueTv.setText(list.get(position).value);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView nameTv;

        final TextView valueTv;

        ViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.name_tv);
            valueTv = itemView.findViewById(R.id.value_tv);
        }
    }
}
