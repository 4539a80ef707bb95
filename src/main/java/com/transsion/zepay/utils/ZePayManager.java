/*
 * A singleton that sends all of this class's requests through request() and turns the answers into
 * config state and listener callbacks. init and syncConfig share fetchConfig, which replaces
 * configStore on success. startPay and startPayWithFee go through createOrder, which caches the
 * order, sets a poll deadline and schedules pollOrder on a daemon Timer. Each poll answer
 * reschedules the next poll until a final state, a cancellation or the deadline. pollDeadlines
 * acts as the shared switch: setShowPayResult, initPendingCount and setCancelledOrder affect an
 * order only while its key is present.
 */
package com.transsion.zepay.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.zepay.ICountryCB;
import com.transsion.zepay.ZePay;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import zp.ConfigStore;
import zp.OrderInfo;
import zp.PayChannel;
import zp.ZpConfig;

/**
 * Runs the SDK's work: the config, the orders and their polling, and the callbacks to every
 * registered pay listener (the host's and the pages'), always on the main thread.
 */
public class ZePayManager implements SecureRequest.KeyProvider {

    /**
     * Created when the class loads, so mainHandler is bound to the main looper from the start.
     */
    private static ZePayManager INSTANCE = new ZePayManager();

    /**
     * These are the only data.state values treated as final; any other string, including "",
     * counts as still pending.
     */
    private static final String STATE_PAID = "paid";
    private static final String STATE_FAILED = "failed";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ZePay.IPayListener> payListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the server's orderId. Each entry holds spid, cc, cur, amt and order (the
     * cpOrderId), and initPendingCount parses spid back out of it.
     */
    private final Map<String, ConcurrentHashMap<String, String>> orderCache = new ConcurrentHashMap<>();
    /** Orders being polled, with the time their polling gives up. */
    private final Map<String, Long> pollDeadlines = new ConcurrentHashMap<>();
    /**
     * Each flag is read and cleared by that order's next poll answer.
     */
    private final Set<String> cancelledOrders = ConcurrentHashMap.newKeySet();
    /**
     * A single daemon thread runs the poll tasks one after another and does not keep the process
     * alive.
     */
    private final Timer pollTimer = new Timer("zepay-poll", true);

    private String appKey;
    private String cpId;
    private String appSecret = "";
    /**
     * Callers set both flags. init's callbacks clear processing on success and on failure, but
     * clear loading only on failure.
     */
    private volatile boolean loading = false;
    private volatile boolean processing = false;
    private volatile String configData = "";
    /**
     * Starts as a ConfigStore rather than null, so setStateListener and getCountryConfig can read
     * it before the first config arrives.
     */
    private volatile ConfigStore configStore = new ConfigStore();
    private PayStateListener stateListener;
    private String selectedCountry;
    private String countryCode;
    private String currency;

    public static ZePayManager getInstance() {
        return INSTANCE;
    }

    public interface PayStateListener {
        /** A config sync failed. */
        void onReset();

        /** The config or the current country changed. */
        void onUpdate();

        /** A config sync answered; true when it brought a config. */
        void onLoaded(boolean hasConfig);
    }

    public ZePayManager setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public ZePayManager setCpId(String cpId) {
        this.cpId = cpId;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getCpId() {
        return cpId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * The error text of the server's last config answer, empty when it gave none.
     */
    public String getConfigData() {
        return configData;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    @Override
    public String getKey(int index) {
        // SecureRequest supplies the index; an index outside ZpConfig.KEYS throws
        // ArrayIndexOutOfBoundsException.
        return ZpConfig.KEYS[index];
    }

    @Override
    public int getCurrentIndex() {
        // Always points at the last entry of the key table; with three keys it returns 2.
        return ZpConfig.KEYS.length - 1;
    }

    private SecureRequest request(String path) {
        // Every call builds a new POST to the configured server URL plus the path, with appKey and
        // cpId added as parameters and this manager as the key provider.
        return new SecureRequest().setUrl(ZpConfig.getServerUrl() + path).usePost().setKeyProvider(this)
                .addParam("appKey", appKey).addParam("cpId", cpId);
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs inline, before the caller returns. From any other
        // thread it is posted and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Fetches the config. onResult gets the country codes, comma separated; onFail -1 when the
     * server can't be reached, -3 or -4 when its answer says so (-4: CP data refused), -2 for any
     * other error. A failed init clears the loading flag, so that another can start.
     */
    public void init(final ICountryCB callback) {
        fetchConfig(new ConfigCallback() {
            @Override
            public void onConfig(ConfigStore store) {
                processing = false;
                StringBuilder countries = new StringBuilder();
                for (PayChannel channel : store.getPayChannels()) {
                    // Joins the channels' country codes in config order: channels NG and GH give
                    // "NG,GH", and an empty config gives "".
                    countries.append(countries.length() == 0 ? "" : ",").append(channel.getCountryCode());
                }
                callback.onResult(countries.toString());
            }

            @Override
            public void onError(int code) {
                processing = false;
                loading = false;
                callback.onFail(code);
            }
        });
    }

    /**
     * Fetches the config again for an open page: onLoaded(whether a config came), or onReset
     * when the server can't be reached.
     */
    public void syncConfig() {
        fetchConfig(new ConfigCallback() {
            @Override
            public void onConfig(ConfigStore store) {
                if (stateListener != null) {
                    // Reports true only when the new config has at least one pay channel.
                    stateListener.onLoaded(store.getPayChannels().size() > 0);
                }
            }

            @Override
            public void onError(int code) {
                if (stateListener != null) {
                    // -1 is fetchConfig's code for an unreachable server; -2, -3 and -4 count as
                    // an answered sync with no config.
                    if (code == -1) {
                        stateListener.onReset();
                    } else {
                        stateListener.onLoaded(false);
                    }
                }
            }
        });
    }

    private interface ConfigCallback {
        void onConfig(ConfigStore store);

        void onError(int code);
    }

    private void fetchConfig(final ConfigCallback callback) {
        request("/config").setCallback(new SecureRequest.ResponseCallback() {
            @Override
            public void onSuccess(int code, String data) {
                int error;
                try {
                    JSONObject answer = new JSONObject(data);
                    // An answer without a code field counts as -2.
                    error = answer.optInt("code", -2);
                    if (error == 0) {
                        // The new store is assigned before the callback is posted, and configData
                        // is cleared, so the callback and getConfigData both see the fresh state.
                        configStore = new ConfigStore(answer.getJSONObject("data"));
                        configData = "";
                    } else {
                        configData = answer.optString("message");
                        // Server codes other than -3 and -4 collapse to -2: a code of 7 reports
                        // -2, and its message stays readable in configData.
                        if (error != -3 && error != -4) {
                            error = -2;
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a success answer without a data object, also gives -2;
                    // configData keeps its previous value in that case.
                    error = -2;
                }
                final int result = error;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            // Reads the field when the runnable runs, so a later fetch that has
                            // already replaced configStore hands the callback the newer store.
                            callback.onConfig(configStore);
                        } else {
                            callback.onError(result);
                        }
                    }
                });
            }

            @Override
            public void onError(final int code, String error) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Transport code 0 becomes -1 (server unreachable); any other transport
                        // code becomes -2.
                        callback.onError(code == 0 ? -1 : -2);
                    }
                });
            }
        }).send();
    }

    public void setStateListener(PayStateListener listener) {
        stateListener = listener;
        // A page that registers after a config has loaded gets onUpdate at once instead of waiting
        // for the next change.
        if (listener != null && configStore.getPayChannels().size() > 0) {
            listener.onUpdate();
        }
    }

    public void addPayListener(ZePay.IPayListener listener) {
        // Null and an already registered listener are ignored. The copy-on-write list lets a
        // listener add or remove listeners during a notification loop without breaking it.
        if (listener != null && !payListeners.contains(listener)) {
            payListeners.add(listener);
        }
    }

    public void removePayListener(ZePay.IPayListener listener) {
        payListeners.remove(listener);
    }

    public void setSelectedCountry(String country) {
        selectedCountry = country;
    }

    public String getSelectedCountry() {
        return selectedCountry;
    }

    /**
     * The current country; an open page is told when it changes.
     */
    public void setCountryCode(String code) {
        // TextUtils.equals treats two nulls as equal, so setting the same code twice, or null
        // twice, notifies only once.
        boolean changed = !TextUtils.equals(countryCode, code);
        countryCode = code;
        if (changed && stateListener != null) {
            stateListener.onUpdate();
        }
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * The config of the current country, null when the config has none.
     */
    public PayChannel getCountryConfig() {
        // A null country code never reaches configStore.
        return countryCode == null ? null : configStore.getPayChannel(countryCode);
    }

    /**
     * Keeps the current country's SPs that serve the current currency and amount.
     */
    public void filterAvailableSps() {
        PayChannel channel = getCountryConfig();
        if (channel != null) {
            // The amount comes from the shared PayGlobals.amount, not from an argument; with no
            // config for the current country nothing is filtered.
            channel.filter(currency, PayGlobals.amount);
        }
    }

    public ConcurrentHashMap<String, String> getCacheEntry(String orderId) {
        return orderCache.get(orderId);
    }

    /**
     * Drops the entries of the orders that are no longer polled.
     */
    public void clearCache() {
        // The concurrent map allows entries to be removed while its key set is being iterated.
        for (String orderId : orderCache.keySet()) {
            if (!pollDeadlines.containsKey(orderId)) {
                orderCache.remove(orderId);
            }
        }
    }

    public void startPay(Activity activity, String email, String phone, String cpOrderId, double amount, String barePhone) {
        createOrder(email, phone, cpOrderId, amount, barePhone);
    }

    public void startPayWithFee(Activity activity, String email, String phone, String cpOrderId, double amountWithFee,
                                double amountWithoutFee, double fee, String barePhone) {
        createOrder(email, phone, cpOrderId, amountWithFee + amountWithoutFee + fee, barePhone);
    }

    /**
     * Saves the account for the country and SP, then creates the order with the server: onStart
     * 101 for an SP paid directly, 102 with the web page for one paid in a web page, both
     * followed by polling; onPayFail 103 when the server refuses the order.
     */
    private void createOrder(String email, String phone, final String cpOrderId, final double amount, String barePhone) {
        final PayChannel channel = getCountryConfig();
        final OrderInfo sp = channel == null ? null : channel.getSelectedOrderInfo();
        // Without a config for the current country or a selected SP, onPayFail 1 with orderId "-1"
        // is sent before any request, and nothing is saved.
        if (sp == null) {
            notifyPayFail(1, -1L, "unsupported country", "-1");
            return;
        }
        // The preference key joins the country name and the SP id, so name X with SP 3 gives "X3";
        // the value is email, a tab, then barePhone. It is saved before the request, so a refused
        // order still keeps it.
        SharedPreferencesUtil.getInstance("zepay_account_file").putString(channel.getCountryName() + sp.getSpId(), email + "\t" + barePhone);
        // The currency is captured now, so a setCurrency call during the request does not change
        // what is cached for this order.
        final String orderCurrency = currency;
        request("/order/create").addParam("countryCode", channel.getCountryCode()).addParam("currency", orderCurrency)
                .addParam("spId", sp.getSpId()).addParam("amount", amount).addParam("cpOrderId", cpOrderId)
                .addParam("email", email).addParam("phone", phone)
                .setCallback(new SecureRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(int code, String data) {
                        try {
                            JSONObject answer = new JSONObject(data);
                            if (answer.optInt("code", -1) != 0) {
                                String message = answer.optString("message");
                                // A refusal is reported with orderId "-1" and a payload whose
                                // status is the server's own code; code 5 gives
                                // {"status":5,...,"orderId":"-1"}.
                                notifyListeners(Call.FAIL, 103, "-1", outcome(answer.optInt("code", -1), amount, cpOrderId, "-1", message), amount);
                                return;
                            }
                            JSONObject order = answer.getJSONObject("data");
                            String orderId = order.getString("orderId");
                            ConcurrentHashMap<String, String> entry = new ConcurrentHashMap<>();
                            entry.put("spid", String.valueOf(sp.getSpId()));
                            entry.put("cc", channel.getCountryCode());
                            entry.put("cur", orderCurrency);
                            entry.put("amt", String.valueOf(amount));
                            entry.put("order", cpOrderId);
                            orderCache.put(orderId, entry);
                            JSONObject start = new JSONObject().put("orderid", orderId);
                            int startCode = 101;
                            // For a web-paid SP, payWebData is preferred and payWebUrl is used
                            // otherwise. If neither is present, getString throws and the JSON
                            // catch reports onPayFail 1.
                            if (order.optInt("payType") == OrderInfo.PAY_WEB) {
                                startCode = 102;
                                if (order.has("payWebData")) {
                                    start.put("pay_web_data", order.getString("payWebData"));
                                } else {
                                    start.put("pay_web_url", order.getString("payWebUrl"));
                                }
                            }
                            // The deadline is now plus the SP's timeout; 300 seconds gives now +
                            // 300000 ms. It must be stored before schedulePoll, because pollOrder
                            // stops at once when the order has no deadline.
                            pollDeadlines.put(orderId, System.currentTimeMillis() + sp.timeoutSeconds * 1000L);
                            // onStart is posted before the first poll is even scheduled, so it
                            // reaches listeners ahead of any result from polling.
                            notifyListeners(Call.START, startCode, orderId, start.toString(), amount);
                            schedulePoll(orderId, sp.getSpId(), cpOrderId, amount);
                        } catch (JSONException e) {
                            notifyPayFail(1, sp.getSpId(), "order: " + e.getMessage(), "-1");
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        // Transport code 0 is reported as a network error and any other code as a
                        // server error, both with orderId "-1".
                        notifyPayFail(1, sp.getSpId(), code == 0 ? "NetWork Error" : "Server Error", "-1");
                    }
                }).send();
    }

    /** The payload the pages parse: status 0 paid, anything else failed. */
    private static String outcome(int status, double amount, String cpOrderId, String orderId, String message) {
        try {
            return new JSONObject().put("status", status).put("amount", amount).put("cpOrderId", cpOrderId)
                    .put("orderId", orderId).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tells the listeners of a paid (onPayResult) or failed (onPayFail 1) order; false for any
     * other state.
     */
    private boolean reportOutcome(String state, String orderId, String cpOrderId, double amount) {
        // pollOrder and confirmPayment both use this, so a final state reads the same from either
        // path: 0 with "payment successful" or 1 with "payment failed".
        if (STATE_PAID.equals(state)) {
            notifyListeners(Call.RESULT, 0, orderId, outcome(0, amount, cpOrderId, orderId, "payment successful"), amount);
        } else if (STATE_FAILED.equals(state)) {
            notifyListeners(Call.FAIL, 1, orderId, outcome(1, amount, cpOrderId, orderId, "payment failed"), amount);
        } else {
            return false;
        }
        return true;
    }

    private void schedulePoll(final String orderId, final long spId, final String cpOrderId, final double amount) {
        // A one-shot task. Each poll answer schedules at most one more, so an order has a single
        // chain of queries.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollOrder(orderId, spId, cpOrderId, amount);
            }
        }, ZpConfig.pollIntervalMs);
    }

    /**
     * Asks the server for the order's state until it is paid or failed, the order is cancelled,
     * or its SP's time is up (-2).
     */
    private void pollOrder(final String orderId, final long spId, final String cpOrderId, final double amount) {
        // Ends the chain silently once the deadline has been removed, by setShowPayResult(false)
        // or by an earlier final poll.
        if (!pollDeadlines.containsKey(orderId)) {
            return;
        }
        request("/order/query").addParam("orderId", orderId).setCallback(new SecureRequest.ResponseCallback() {
            @Override
            public void onSuccess(int code, String data) {
                // A failed query, a nonzero code or unparsable data leaves the state "", which
                // counts as pending until the deadline.
                String state = "";
                try {
                    JSONObject answer = new JSONObject(data);
                    if (answer.optInt("code", -1) == 0) {
                        state = answer.getJSONObject("data").optString("state");
                    }
                } catch (JSONException e) {
                    ZePayLogger.logger.e("order " + orderId + ": " + e.getMessage());
                }
                next(state);
            }

            @Override
            public void onError(int code, String error) {
                next("");
            }

            private void next(String state) {
                Long deadline = pollDeadlines.get(orderId);
                // If the deadline was removed while the query was in flight, this answer is
                // dropped and nothing is reported.
                if (deadline == null) {
                    return;
                }
                // remove both tests the flag and clears it, so a cancellation is consumed by
                // exactly one answer.
                boolean cancelled = cancelledOrders.remove(orderId);
                boolean timedOut = System.currentTimeMillis() >= deadline;
                // A final state wins over a cancellation or timeout: a cancelled order whose
                // answer says "paid" still reports onPayResult.
                if (!STATE_PAID.equals(state) && !STATE_FAILED.equals(state) && !cancelled && !timedOut) {
                    schedulePoll(orderId, spId, cpOrderId, amount);
                    return;
                }
                pollDeadlines.remove(orderId);
                if (!reportOutcome(state, orderId, cpOrderId, amount)) {
                    // Cancellation is checked first: an order that is both cancelled and past its
                    // deadline reports 1 with "payment cancelled"; otherwise it reports -2 with
                    // "payment timed out".
                    int status = cancelled ? 1 : -2;
                    notifyListeners(Call.FAIL, status, orderId, outcome(status, amount, cpOrderId, orderId,
                            cancelled ? "payment cancelled" : "payment timed out"), amount);
                }
            }
        }).send();
    }

    /**
     * With false, stops waiting for the order: no result of it is reported any more.
     */
    public void setShowPayResult(boolean show, String orderId) {
        if (!show && orderId != null) {
            // Only polling stops here; the orderCache entry stays until clearCache removes it.
            pollDeadlines.remove(orderId);
        }
    }

    /**
     * Gives a polled order its SP's whole time again.
     */
    public void initPendingCount(String orderId) {
        ConcurrentHashMap<String, String> entry = orderId == null ? null : orderCache.get(orderId);
        if (entry != null && pollDeadlines.containsKey(orderId)) {
            OrderInfo sp = configStore.getOrder(Long.parseLong(entry.get("spid")));
            // An SP missing from the current config gives a timeout of 0, so the deadline becomes
            // now and the next poll ends with -2 unless the server reports a final state.
            long timeout = sp == null ? 0 : sp.timeoutSeconds * 1000L;
            pollDeadlines.put(orderId, System.currentTimeMillis() + timeout);
        }
    }

    /**
     * Ends the order's polling as cancelled, unless the server already has it paid or failed.
     */
    public void setCancelledOrder(String orderId) {
        if (orderId != null && pollDeadlines.containsKey(orderId)) {
            // Only orders still being polled can be marked. The mark takes effect at the next poll
            // answer, where a paid or failed state still wins.
            cancelledOrders.add(orderId);
        }
    }

    /**
     * The server's confirm of the order through the SP: onPayResult when paid, onPayFail when
     * failed, onPayProcess while it is unpaid; onPayFail with the server's code when refused.
     */
    public void confirmPayment(final OrderInfo sp, final String orderId, long spIdFallback) {
        if (sp == null) {
            // Without an SP no request is sent; the failure goes out with code 1 for the given
            // orderId.
            notifyPayFail(1, spIdFallback, "unknown sp", orderId);
            return;
        }
        request("/order/confirm").addParam("orderId", orderId).addParam("spId", sp.getSpId())
                .setCallback(new SecureRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(int code, String data) {
                        try {
                            JSONObject answer = new JSONObject(data);
                            if (answer.optInt("code", -1) != 0) {
                                // The server's own code becomes the onPayFail status, and its
                                // message is passed as plain text rather than as an outcome
                                // payload.
                                notifyPayFail(answer.optInt("code", -1), sp.getSpId(), answer.optString("message"), orderId);
                                return;
                            }
                            JSONObject order = answer.getJSONObject("data");
                            String state = order.optString("state");
                            // The amount and cpOrderId come from the server's answer, defaulting
                            // to 0 and "".
                            double amount = order.optDouble("amount", 0);
                            String cpOrderId = order.optString("cpOrderId");
                            if (!reportOutcome(state, orderId, cpOrderId, amount)) {
                                // A state that is neither paid nor failed gives onPayProcess with
                                // code 0 and a payload whose status is -1.
                                notifyListeners(Call.PROCESS, 0, orderId, outcome(-1, amount, cpOrderId, orderId, "payment pending"), amount);
                            }
                        } catch (JSONException e) {
                            notifyPayFail(1, sp.getSpId(), "confirm: " + e.getMessage(), orderId);
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        notifyPayFail(1, sp.getSpId(), code == 0 ? "NetWork Error" : "Server Error", orderId);
                    }
                }).send();
    }

    public void notifyPayFail(int code, long spId, String message, String orderId) {
        // The message goes through unchanged, not wrapped as an outcome payload, and the amount is
        // 0.
        notifyListeners(Call.FAIL, code, orderId, message, 0);
    }

    private enum Call {START, PROCESS, RESULT, FAIL}

    private void notifyListeners(final Call call, final int code, final String orderId, final String message, final double amount) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Listeners are called in registration order, over the list's snapshot at the
                // start of the loop.
                for (ZePay.IPayListener listener : payListeners) {
                    switch (call) {
                        case START:
                            listener.onStart(code, orderId, message);
                            break;
                        case PROCESS:
                            listener.onPayProcess(code, orderId, message, amount);
                            break;
                        case RESULT:
                            // Results carry an empty msg; the outcome payload goes in the json
                            // argument.
                            listener.onPayResult(code, orderId, "", amount, message);
                            break;
                        // The default branch handles FAIL.
                        default:
                            listener.onPayFail(code, orderId, message);
                    }
                }
            }
        });
    }
}
