/*
 * Shows a dropdown popup that lists pay channels and lets the user pick one. Tapping a row stores
 * that channel's country code in ZePayManager, moves the check mark to it and closes the popup.
 * The popup's height is always the row height times the number of channels. Dismissing sets
 * popupWindow to null, so the next show() builds it again from the same contentView and adapter.
 * updateItems replaces the channels and resizes the popup, whether it is showing or not.
 */
package com.transsion.zepay.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.transsion.core.CoreUtil;
import com.transsion.zepay.R;
import com.transsion.zepay.utils.ZePayManager;

import zp.PayChannel;

import java.util.ArrayList;
import java.util.List;

public class PayPopMenu {
    /**
     * Inflated once and reused by every PopupWindow built here, so it must be removed from any old
     * parent before it is wrapped again.
     */
    View contentView;
    private PopupWindow popupWindow;
    private PopMenuAdapter adapter;
    private Context context;

    private ListView listView;

    /**
     * Pixel height of one row, used both for each row view and to size the list, so with 3
     * channels and 48 px rows the list is 144 px tall.
     */
    private int itemHeight;

    public PayPopMenu(Context context, List<PayChannel> channelConfigs) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.pay_popmenu, null);
        itemHeight = CoreUtil.getContext().getResources().getDimensionPixelSize(R.dimen.pay_dimen_48);
        listView = contentView.findViewById(R.id.popup_view_listView);
        adapter = new PopMenuAdapter(channelConfigs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The country code is set before the selection changes and the popup closes, so
                // the choice is stored even though the popup is gone right after.
                PayChannel config = adapter.getChannel(position);
                ZePayManager.getInstance().setCountryCode(config.getCountryCode());
                adapter.setSelected(config);
                PayPopMenu.this.dismiss();
            }
        });

        // The popup is built at once, so updateItems can resize it before the first show().
        layoutPopup();
    }

    /**
     * A null list leaves the items as they were but still sets the height again; when popupWindow
     * is null after a dismiss, only the list is resized and show() builds a new popup at that
     * size.
     */
    public void updateItems(List<PayChannel> items) {
        if (adapter != null) {
            adapter.setItems(items);
            // The list and the popup are sized to the new count, as layoutPopup does.
            listView.getLayoutParams().height = itemHeight * adapter.getCount();
            listView.requestLayout();
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.update(popupWindow.getWidth(), listView.getLayoutParams().height);
            } else if (popupWindow != null) {
                popupWindow.setHeight(listView.getLayoutParams().height);
            }
        }
    }

    private void layoutPopup() {
        // A view can have only one parent, so contentView is detached before a new PopupWindow
        // takes it.
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = itemHeight * adapter.getCount();
        listView.setLayoutParams(params);
        popupWindow = new PopupWindow(contentView, context.getResources().getDimensionPixelSize(R.dimen.pay_popmenu_width), params.height);
        // Sets a non-null background on the popup before it is shown with outside touches turned
        // on.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                // Setting this to null is what makes show() call layoutPopup again next time.
                popupWindow = null;
            }
        });
    }

    public void show(View v) {
        if (popupWindow == null) {
            layoutPopup();
        }
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        // Shown below the anchor view, shifted 10 px right and down by the pay_popmenu_yoff
        // dimension.
        popupWindow.showAsDropDown(v, 10, context.getResources().getDimensionPixelSize(R.dimen.pay_popmenu_yoff));
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Keeps its own copy of the channels, so later changes to the caller's list do not reach the
     * menu.
     */
    private final class PopMenuAdapter extends BaseAdapter {
        List<PayChannel> items = new ArrayList<PayChannel>();
        PayChannel selected;

        public PopMenuAdapter(List<PayChannel> channelConfigs) {
            if (channelConfigs != null) {
                items.addAll(channelConfigs);
            }
            // The first check mark comes from ZePayManager's current country config.
            selected = ZePayManager.getInstance().getCountryConfig();
        }

        public void setSelected(PayChannel selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        public void setItems(List<PayChannel> items) {
            if (items != null) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public PayChannel getChannel(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PopMenuItemHolder holder = null;
            // A fresh row stores its child views in a holder tag, and recycled rows read them back
            // from it, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pay_popmenu_item, null);
                holder = new PopMenuItemHolder();
                convertView.setTag(holder);
                holder.label = convertView.findViewById(R.id.textView_sp);
                holder.icon = convertView.findViewById(R.id.imageView_sp);
                holder.selectIcon = convertView.findViewById(R.id.imageView_select);

                // Each row is forced to itemHeight so the rows add up to the list height set in
                // layoutPopup.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
                convertView.setLayoutParams(params);

            } else {
                holder = (PopMenuItemHolder) convertView.getTag();
            }

            PayChannel config = getChannel(position);
            holder.label.setText(config.getDisplayName());
            config.loadIcon(holder.icon);
            // The match uses ==, so only the same object that is in items gets the mark; if
            // selected is null, the mark keeps whatever visibility the layout or a recycled row
            // left.
            if (selected != null) {
                holder.selectIcon.setVisibility(config == selected ? View.VISIBLE : View.INVISIBLE);
            }
            return convertView;
        }


        @Override
        public Object getItem(int position) {
            return getChannel(position);
        }

        private final class PopMenuItemHolder {
            RecyclingImageView icon;
            TextView label;
            ImageView selectIcon;
        }
    }
}
