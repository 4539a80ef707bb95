/*
 * Parses one SP object of the config into fixed values, with defaults for absent keys, and decides
 * through serves() whether the SP takes a currency and amount. PayChannel builds one per entry of
 * a country's "sps" and uses serves() when it filters.
 */
package zp;

import android.widget.ImageView;

import com.transsion.zepay.utils.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One SP (payment provider) of a country, as the config describes it. payType 1 is paid
 * directly, 2 in a web page.
 */
public class OrderInfo {

    public static final int PAY_DIRECT = 1;
    public static final int PAY_WEB = 2;

    private final long spId;
    private final String name;
    private final String payMethodName;
    private final String icon;
    private final int payType;
    private final JSONArray currencies;
    private final double minAmount;
    private final double maxAmount;
    private final FieldMatch fieldMatch;
    /**
     * Read from "timeoutSeconds", or 300 when the key is absent.
     */
    public long timeoutSeconds;

    OrderInfo(JSONObject json) {
        spId = json.optLong("spId");
        name = json.optString("name");
        // An absent "payMethodName" falls back to the SP's name.
        payMethodName = json.optString("payMethodName", name);
        icon = json.optString("icon");
        payType = json.optInt("payType", PAY_DIRECT);
        timeoutSeconds = json.optLong("timeoutSeconds", 300);
        currencies = json.optJSONArray("currencies");
        minAmount = json.optDouble("minAmount", 0);
        // With no limits given the range is 0 to Double.MAX_VALUE, so any non-negative amount
        // passes.
        maxAmount = json.optDouble("maxAmount", Double.MAX_VALUE);
        // A missing "fieldGroups" passes null, which FieldMatch turns into an empty list of
        // groups.
        fieldMatch = new FieldMatch(json.optJSONArray("fieldGroups"));
    }

    public long getSpId() {
        return spId;
    }

    public String getName() {
        return name;
    }

    public String getPayMethodName() {
        return payMethodName;
    }

    public int getPayType() {
        return payType;
    }

    FieldMatch getFieldMatch() {
        return fieldMatch;
    }

    public void loadIcon(ImageView view) {
        ImageLoader.getInstance().load(view, icon);
    }

    /**
     * Whether the SP takes this currency (any, when the config names none) and this amount.
     */
    boolean serves(String currency, double amount) {
        // Example: currencies ["NGN"], currency "ngn", amount 100, limits 10 to 500. The loop
        // matches without regard to case and stops, and 100 is in range, so the result is true. An
        // amount of 5 gives false. An absent or empty array skips the loop.
        boolean currencyOk = currencies == null || currencies.length() == 0;
        for (int i = 0; !currencyOk && i < currencies.length(); i++) {
            currencyOk = currencies.optString(i).equalsIgnoreCase(currency);
        }
        return currencyOk && amount >= minAmount && amount <= maxAmount;
    }
}
