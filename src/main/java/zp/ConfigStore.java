package zp;

import android.widget.ImageView;

import com.transsion.zepay.utils.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The config the server sent, parsed: the CP, the fee rate and the countries with their SPs and
 * field rules. Empty until a config arrives.
 */
public class ConfigStore {

    private final List<PayChannel> payChannels = new ArrayList<>();
    private CpInfo cpInfo = new CpInfo(new JSONObject());
    private double feeRate = 0;

    public ConfigStore() {
    }

    public ConfigStore(JSONObject data) throws JSONException {
        cpInfo = new CpInfo(data.optJSONObject("cp") == null ? new JSONObject() : data.getJSONObject("cp"));
        feeRate = data.optDouble("feeRate", 0);
        JSONArray countries = data.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            payChannels.add(new PayChannel(countries.getJSONObject(i)));
        }
    }

    public List<PayChannel> getPayChannels() {
        return payChannels;
    }

    /**
     * The countries the picker offers: every country of the config.
     */
    public List<PayChannel> getCountries() {
        return payChannels;
    }

    public PayChannel getPayChannel(String countryCode) {
        for (PayChannel channel : payChannels) {
            if (channel.getCountryCode().equalsIgnoreCase(countryCode)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The SP with this id in any country, null when the config has none.
     */
    public OrderInfo getOrder(long spId) {
        for (PayChannel channel : payChannels) {
            OrderInfo info = channel.findOrderInfo(spId);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * The field rules of a country's SP; an empty match when there are none.
     */
    public FieldMatch getFieldMatch(String countryCode, long spId) {
        PayChannel channel = getPayChannel(countryCode);
        OrderInfo info = channel == null ? null : channel.findOrderInfo(spId);
        return info == null ? new FieldMatch(null) : info.getFieldMatch();
    }

    public CpInfo getCpInfo() {
        return cpInfo;
    }

    double getFeeRate() {
        return feeRate;
    }

    public static class CpInfo {
        private final String name;
        private final String icon;

        CpInfo(JSONObject json) {
            name = json.optString("name");
            icon = json.optString("icon");
        }

        public String getName() {
            return name;
        }

        public void loadIcon(ImageView view) {
            ImageLoader.getInstance().load(view, icon);
        }
    }
}
