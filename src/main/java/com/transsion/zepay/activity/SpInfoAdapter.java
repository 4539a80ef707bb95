/*
 * Feeds a list view with the order entries of one pay channel, taken from its getOrderInfos().
 * setSelected swaps in another channel, reloads the entries and redraws the list. Each row shows
 * the entry's icon and name, plus a mark on the row at the channel's selected index.
 */
package com.transsion.zepay.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.zepay.R;

import java.util.ArrayList;
import java.util.List;

import zp.OrderInfo;
import zp.PayChannel;

public class SpInfoAdapter extends BaseAdapter {

    private PayChannel selected;
    private Context context;

    /**
     * Public and changeable by callers; getCount and getView read it directly.
     */
    public List<OrderInfo> items = new ArrayList<>();

    public SpInfoAdapter(Context context, PayChannel channel) {
        selected = channel;
        this.context = context;

        loadItems();
    }

    /**
     * Needs a non-null selected channel; clearing first keeps a reload from adding duplicates.
     */
    private void loadItems() {
        items.clear();
        items.addAll(selected.getOrderInfos());
    }

    public void setSelected(PayChannel selected) {
        this.selected = selected;
        if (items.size() > 0) {
            items.clear();
        }

        loadItems();
        notifyDataSetChanged();
    }

    public PayChannel getSelected() {
        return selected;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public OrderInfo getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpInfoHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.spinfo_item, null);
            holder = new SpInfoHolder();
            convertView.setTag(holder);

            holder.icon = convertView.findViewById(R.id.imageView_sp);
            holder.label = convertView.findViewById(R.id.textView_sp);
            holder.status = convertView.findViewById(R.id.iv_status);
        } else {
            holder = (SpInfoHolder) convertView.getTag();
        }

        OrderInfo info = getItemAt(position);
        info.loadIcon(holder.icon);
        holder.label.setText(info.getName());
        // The selection mark is only shown when there is more than one entry
        holder.status.setImageResource(selected.getSelectedIndex() == position && getCount() > 1 ? R.drawable.pay_on : R.color.pay_tran);

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    private final class SpInfoHolder {
        RecyclingImageView icon;
        TextView label;
        ImageView status;

    }
}
