/*
 * Parses one country of the config and keeps two SP lists: every SP it declares, and the subset on
 * offer, which filter() rebuilds through serves(). selectedIndex points into the offered list, and
 * filter() and selectOrderInfo() keep it in range for getSelectedOrderInfo(). findOrderInfo()
 * searches the full list, so an SP that was filtered out is still found by id.
 */
package zp;

import android.widget.ImageView;

import com.transsion.zepay.utils.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A country of the config with its SPs, of which one is selected. filter() narrows the SPs
 * shown to those that serve a currency and amount.
 */
public class PayChannel {

    private final String countryCode;
    private final String countryName;
    private final String displayName;
    private final String dialCode;
    private final String icon;
    /**
     * Every SP parsed from "sps", in config order; it is not changed after construction.
     */
    private final List<OrderInfo> allOrderInfos = new ArrayList<>();
    /**
     * The SPs on offer. It starts as a copy of allOrderInfos and is cleared and refilled by
     * filter().
     */
    private final List<OrderInfo> orderInfos = new ArrayList<>();
    private int selectedIndex = 0;

    PayChannel(JSONObject json) {
        countryCode = json.optString("countryCode");
        countryName = json.optString("countryName");
        displayName = json.optString("displayName", countryName);
        dialCode = json.optString("dialCode");
        icon = json.optString("icon");
        JSONArray sps = json.optJSONArray("sps");
        // A missing "sps" leaves the country with no SPs, so getSelectedOrderInfo() returns null.
        for (int i = 0; sps != null && i < sps.length(); i++) {
            allOrderInfos.add(new OrderInfo(sps.optJSONObject(i)));
        }
        orderInfos.addAll(allOrderInfos);
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void loadIcon(ImageView view) {
        ImageLoader.getInstance().load(view, icon);
    }

    public List<OrderInfo> getOrderInfos() {
        return orderInfos;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void selectOrderInfo(int position) {
        // An out-of-range position is ignored and the previous selection stays.
        if (position >= 0 && position < orderInfos.size()) {
            selectedIndex = position;
        }
    }

    /**
     * The selected SP, null when none is left.
     */
    public OrderInfo getSelectedOrderInfo() {
        return orderInfos.isEmpty() ? null : orderInfos.get(selectedIndex);
    }

    OrderInfo findOrderInfo(long spId) {
        for (OrderInfo info : allOrderInfos) {
            if (info.getSpId() == spId) {
                return info;
            }
        }
        return null;
    }

    public void filter(String currency, double amount) {
        orderInfos.clear();
        for (OrderInfo info : allOrderInfos) {
            if (info.serves(currency, amount)) {
                orderInfos.add(info);
            }
        }
        // Reset to the first SP because the old index may lie past the end of the new list. An
        // empty list is handled by the isEmpty check in getSelectedOrderInfo().
        selectedIndex = 0;
    }
}
