/*
 * Static entry point for a payment SDK. init checks the app key and cp id, runs one-time setup of
 * core utilities, analytics and the ZePayManager singleton, then asks the manager for the country
 * list and retries some failures. The payment calls share the manager's loading and processing
 * flags and its config data. startPay goes through doStartPay, which either re-runs init behind a
 * loading dialog and then startPayDirect, or launches PayActivity directly; startPayAddFee adds a
 * computed fee and launches PayActivityW. Failures are reported to listeners registered through
 * addListener, via the manager's notifyPayFail.
 */
package com.transsion.zepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.zepay.activity.PayActivity;
import com.transsion.zepay.activity.PayActivityW;
import com.transsion.zepay.utils.DialogFactory;
import com.transsion.zepay.utils.PayGlobals;
import com.transsion.zepay.utils.ZePayLogger;
import com.transsion.zepay.utils.ZePayManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import zp.FeeCalculator;
import zp.OrderInfo;
import zp.ZpConfig;

public class ZePay {

    /**
     * Set on the first initSdk call and not reset anywhere in this class. Later inits therefore
     * skip CoreUtil setup, key storage, PayGlobals and analytics init, so a second init with a
     * different appKey or cpId does not change the manager's keys.
     */
    public static boolean toolInit = false;


    private static void disableHiddenApiWarning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-time setup guarded by toolInit. The debug flag also forces logging on. Failures in
     * PayGlobals.init or AthenaAnalytics.init are printed and swallowed, so setup always reaches
     * its end unless CoreUtil or the manager throws.
     */
    private static void initSdk(Context context, String appKey, String cpId, boolean isDebug) {
        if (toolInit) {
            return;
        }
        // The flag is raised before any setup step runs, so if a later step throws, every
        // following call still skips setup entirely.
        toolInit = true;
        CoreUtil.init(context);
        CoreUtil.setDebug(isDebug);
        CoreUtil.setLogForceOpen(isDebug);

        ZePayManager.getInstance()
                .setAppKey(appKey)
                .setCpId(cpId);
        try {
            PayGlobals.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ga 初始化
        try {
            AthenaAnalytics.init(context, "zepay", 1043, isDebug);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps startInit with delayed retries. Codes -1, -2 and -4 are retried after 3 seconds while
     * retryCount is below 2. Starting from 0, failures at 0 and at 1 each schedule one more
     * attempt, and a failure at 2 is passed on, so there are three attempts at most. Codes -3 and
     * -5 are passed on at once; any other failure code reaches no callback.
     */
    private static void initWithRetry(final Context context,
                                      final String appKey,
                                      final String cpId,
                                      final boolean isDebug, final ICountryCB callback, final int retryCount) {
        Log.i("ZePay", "Inner-Start:" + retryCount);
        startInit(context, appKey, cpId, isDebug, new ICountryCB() {
            @Override
            public void onResult(String countries) {
                callback.onResult(countries);
            }

            @Override
            public void onFail(int errorCode) {
                switch (errorCode) {
                    case -1:
                    case -2:
                    case -4:
                        if (retryCount < 2) {
                            // Each retry gets its own Timer. The task cancels that timer before
                            // re-entering, so the timer's thread ends after this single run
                            // instead of staying alive.
                            final Timer timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    initWithRetry(context, appKey, cpId, isDebug, callback, retryCount + 1);
                                }
                            };
                            timer.schedule(timerTask, 3000);
                        } else {
                            callback.onFail(errorCode);
                        }
                        break;
                    case -3:
                    case -5:
                        callback.onFail(errorCode);
                        break;
                }
            }
        });
    }

    /**
     * Rejects with -5 while the manager is already loading or processing, and with -4 when appKey
     * or cpId is empty. Otherwise it raises both flags, runs initSdk and hands the outcome to
     * manager.init. Every outcome is tracked as a zp_null_init_ep event carrying startTime and a
     * res_init code.
     */
    private static void startInit(final Context context, String appKey, String cpId, boolean isDebug, final ICountryCB callback) {
        disableHiddenApiWarning();
        final long startTime = System.currentTimeMillis();
        ZePayLogger.logger.d("startInit:" + context);
        // A second init that arrives while one is running gets -5. initWithRetry forwards -5
        // without retrying, and the busy case is logged with res_init 0.
        if (ZePayManager.getInstance().isLoading() || ZePayManager.getInstance().isProcessing()) {
            PayGlobals.newEvent().addCommonFields().setEvent("zp_null_init_ep").setPageId("").putLong("init_time", startTime).putInt("res_init", 0).trackCommonNoCheck(10437006);
            callback.onFail(-5);
            return;
        }

        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(cpId)) {
            PayGlobals.newEvent().addCommonFields().setEvent("zp_null_init_ep").setPageId("").putLong("init_time", startTime).putInt("res_init", -4).trackCommonNoCheck(10437006);
            callback.onFail(-4);
            return;
        }

        // Both flags are raised before initSdk and the manager init, so concurrent init or pay
        // calls see the init as already under way.
        ZePayManager.getInstance().setProcessing(true);
        ZePayManager.getInstance().setLoading(true);
        initSdk(context, appKey, cpId, isDebug);
        if (callback != null) {
            ZePayManager.getInstance().init(new ICountryCB() {
                @Override
                public void onResult(String result) {
                    PayGlobals.newEvent().addCommonFields().setEvent("zp_null_init_ep").setPageId("").putLong("init_time", startTime).putInt("res_init", 0).trackCommonNoCheck(10437006);
                    callback.onResult(result);
                }

                @Override
                public void onFail(int errorCode) {
                    switch (errorCode) {
                        case -1:
                        case -2:
                        case -3:
                        case -4:
                            PayGlobals.newEvent().addCommonFields().setEvent("zp_null_init_ep").setPageId("").putLong("init_time", startTime).putInt("res_init", errorCode).trackCommonNoCheck(10437006);
                            break;
                        // A -5 from the manager is logged as res_init 0, the same as the busy
                        // rejection above, while -1 to -4 are logged with their own code.
                        case -5:
                            PayGlobals.newEvent().addCommonFields().setEvent("zp_null_init_ep").setPageId("").putLong("init_time", startTime).putInt("res_init", 0).trackCommonNoCheck(10437006);
                            break;
                    }
                    callback.onFail(errorCode);
                }
            });
        }
    }

    public static void init(Context context,
                            String appKey,
                            String cpId,
                            boolean isDebug, ICountryCB cb) {

        // Only the application context goes on into the SDK, so the caller's Activity is not the
        // context kept by the one-time setup. Retries start counting at 0.
        initWithRetry(context.getApplicationContext(), appKey, cpId, isDebug, cb, 0);
    }

    /**
     * It is recommended to use this method to avoid multiple clicks
     */
    public static boolean startPay(final Activity activity, final double amount, final String cpOrderId, String country, String currency) {
        // A call made within 2 seconds of the last accepted one returns true without launching
        // anything, so true does not mean a payment screen opened.
        if (isFastDoubleClick()) {
            return true;
        }

        return doStartPay(activity, amount, cpOrderId, country, currency);
    }

    /**
     * when call startPay(final Activity activity, final double amount, final String cpOrderId, String country, String currency) ,
     * the callback of the pay result will received by the ZePay.IPayListener which you have registered
     */
    public static void addListener(ZePay.IPayListener listener) {
        ZePayManager.getInstance().addPayListener(listener);
    }

    public static void removeListener(ZePay.IPayListener listener) {
        ZePayManager.getInstance().removePayListener(listener);
    }

    /**
     * Records the order id globally and tracks a start event before any checks, so rejected
     * attempts are tracked too. If no keys are stored, the call fails with "no init appkey and
     * cpid". If keys are stored and the loading flag is false, initAndPay takes over
     * asynchronously and true is returned. Otherwise the config checks below run synchronously.
     */
    private static boolean doStartPay(final Activity activity, final double amount, final String cpOrderId, String country, String currency) {
        PayGlobals.orderId = cpOrderId;
        Log.i("ZePay", "ZePAY-startPay:" + cpOrderId);
        try {
            PayGlobals.newEvent().setEvent("zp_null_startpay_ep").addCommonFields().putCountryCode(country).setCurrency(currency).putOrder(cpOrderId).putAmount(amount).setPageId("").trackCommon2(10437006);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pay requests made while an init is in progress fail right away rather than waiting for
        // it.
        if (ZePayManager.getInstance().isProcessing()) {
            ZePayManager.getInstance().notifyPayFail(1, -1, "wait for initing", "-1");
            return false;
        } else if (!TextUtils.isEmpty(ZePayManager.getInstance().getAppKey()) && !TextUtils.isEmpty(ZePayManager.getInstance().getCpId())) {
            if (initAndPay(activity, amount, cpOrderId, country, currency))
                return true;
            // A non-empty config data string is treated as an error text and passed to listeners
            // as the failure message; only an empty one lets payment go on.
            if (TextUtils.isEmpty(ZePayManager.getInstance().getConfigData())) {
                if (TextUtils.isEmpty(currency)) {
                    // An empty currency throws instead of notifying listeners, so callers must
                    // pass a currency or catch the exception.
                    throw new IllegalArgumentException("currency is empty!");
                } else if (!TextUtils.isEmpty(currency) && TextUtils.isEmpty(country)) {
                    ZePayManager.getInstance().notifyPayFail(1, -1, "start pay: Because you chose the currency, please choose the right country code", "-1");
                    ZePayLogger.logger.d("start pay: Because you chose the currency, please choose the right country code.");
                    return false;
                } else {
                    try {
                        PayGlobals.newEvent().setPageId("zp_payinit").putInt("exit", 0).trackPageView(true, "zp_payinit_pv");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The country and currency are stored first because getCountryConfig below
                    // looks up the country that was just selected; a null result means that
                    // country has no configuration.
                    ZePayManager.getInstance().setSelectedCountry(country);
                    ZePayManager.getInstance().setCountryCode(country);
                    ZePayManager.getInstance().setCurrency(currency);
                    PayGlobals.amount = amount;
                    if (ZePayManager.getInstance().getCountryConfig() == null) {
                        ZePayManager.getInstance().notifyPayFail(1, -1, "unsupported country", "-1");
                        return false;
                    } else {
                        // The intent is built from the SDK's stored context but started from the
                        // caller's activity. PayGlobals.amount holds the same amount that the
                        // intent carries.
                        Intent intent = new Intent(CoreUtil.getContext(), PayActivity.class);
                        intent.putExtra("amount", amount);
                        intent.putExtra("cp_order_id", cpOrderId);
                        activity.startActivity(intent);
                        return true;
                    }
                }
            } else {
                ZePayManager.getInstance().notifyPayFail(1, -1, ZePayManager.getInstance().getConfigData(), "-1");
                return false;
            }
        } else {
            ZePayManager.getInstance().notifyPayFail(1, -1, "no init appkey and cpid", "-1");
            return false;
        }
    }

    /**
     * Runs only when the loading flag is false. It shows a loading dialog that the back key cannot
     * close and re-runs init with debug on. A successful result, or failure -3 or -5, goes on to
     * startPayDirect. Failures -1, -2 and -4 send a labelled initError to listeners. It returns
     * true whenever it took over the request.
     */
    private static boolean initAndPay(final Activity activity, final double amount, final String cpOrderId, final String country, final String currency) {
        if (!ZePayManager.getInstance().isLoading()) {
            final Dialog dialog = DialogFactory.createLoadingDialog(activity);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
            // The back key is consumed so that the dialog stays up until init reports back.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
            // isDebug is passed as true here, but it only takes effect if this is the first init,
            // because initSdk is skipped once toolInit is set. These codes arrive only after
            // initWithRetry has finished its retries.
            ZePay.init(activity.getApplicationContext(), ZePayManager.getInstance().getAppKey(), ZePayManager.getInstance().getCpId(), true, new ICountryCB() {
                @Override
                public void onResult(String countries) {
                    if (null != activity && !activity.isFinishing()) {
                        dialog.dismiss();
                    }
                    startPayDirect(activity, amount, cpOrderId, country, currency);
                }

                @Override
                public void onFail(int failCode) {
                    switch (failCode) {
                        case -1:
                            // The dialog is dismissed only while the activity is still alive. The
                            // failure notice is sent in either case.
                            if (null != activity && !activity.isFinishing()) {
                                dialog.dismiss();
                            }
                            ZePayManager.getInstance().notifyPayFail(1, -1L, "initError:NetWork Error", "-1");
                            break;
                        case -2:
                            if (null != activity && !activity.isFinishing()) {
                                dialog.dismiss();
                            }
                            ZePayManager.getInstance().notifyPayFail(1, -1L, "initError:Server Error", "-1");
                            break;
                        case -3:
                        case -5:
                            // Only this branch moves to the UI thread before dismissing the dialog
                            // and starting payment; the other branches act on whatever thread
                            // delivered the callback.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != activity && !activity.isFinishing()) {
                                        dialog.dismiss();
                                    }
                                    startPayDirect(activity, amount, cpOrderId, country, currency);
                                }
                            });
                            break;
                        case -4:
                            if (null != activity && !activity.isFinishing()) {
                                dialog.dismiss();
                            }
                            ZePayManager.getInstance().notifyPayFail(1, -1L, "initError:CpData Error", "-1");
                            break;
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the same config, currency, country and country-config checks as the tail of doStartPay,
     * without the processing or key checks. initAndPay ignores the boolean it returns, so its
     * outcome reaches the caller only through the launched activity or notifyPayFail.
     */
    private static boolean startPayDirect(final Activity activity, final double amount, final String cpOrderId, String country, String currency) {
        if (TextUtils.isEmpty(ZePayManager.getInstance().getConfigData())) {
            if (TextUtils.isEmpty(currency)) {
                throw new IllegalArgumentException("currency is empty!");
            } else if (!TextUtils.isEmpty(currency) && TextUtils.isEmpty(country)) {
                ZePayManager.getInstance().notifyPayFail(1, -1, "start pay: Because you chose the currency, please choose the right country code", "-1");
                ZePayLogger.logger.d("start pay: Because you chose the currency, please choose the right country code.");
                return false;
            } else {
                try {
                    PayGlobals.newEvent().setPageId("zp_payinit").putInt("exit", 0).trackPageView(true, "zp_payinit_pv");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ZePayManager.getInstance().setSelectedCountry(country);
                ZePayManager.getInstance().setCountryCode(country);
                ZePayManager.getInstance().setCurrency(currency);
                PayGlobals.amount = amount;
                if (ZePayManager.getInstance().getCountryConfig() == null) {
                    ZePayManager.getInstance().notifyPayFail(1, -1, "unsupported country", "-1");
                    return false;
                } else {
                    Intent intent = new Intent(CoreUtil.getContext(), PayActivity.class);
                    intent.putExtra("amount", amount);
                    intent.putExtra("cp_order_id", cpOrderId);
                    activity.startActivity(intent);
                    return true;
                }
            }
        } else {
            ZePayManager.getInstance().notifyPayFail(1, -1, ZePayManager.getInstance().getConfigData(), "-1");
            return false;
        }
    }

    /**
     * Requires a finished init (loading flag set, processing flag clear) and an empty config
     * error, and it has no double-click guard. The fee is computed from amount alone and added
     * together with psAmount. For example, with amount 100, psAmount 5 and a fee of 2,
     * finalPayAmount is 107. That total goes to the start event and PayGlobals.amount. Unlike
     * doStartPay, this method leaves PayGlobals.orderId unchanged.
     */
    public static boolean startPayAddFee(final Activity activity, final double amount, final double psAmount, final String cpOrderId, String country, String currency) {
        if (!ZePayManager.getInstance().isLoading()) {
            // Here an unset loading flag means no init has been started, so this path never
            // triggers init itself, unlike startPay.
            ZePayManager.getInstance().notifyPayFail(1, -1, "need init first", "-1");
            return false;
        }

        if (ZePayManager.getInstance().isProcessing()) {
            ZePayManager.getInstance().notifyPayFail(1, -1, "wait for initing", "-1");
            return false;
        }
        if (!TextUtils.isEmpty(ZePayManager.getInstance().getConfigData())) {
            ZePayManager.getInstance().notifyPayFail(1, -1, ZePayManager.getInstance().getConfigData(), "-1");
            return false;
        }
        if (TextUtils.isEmpty(currency)) {
            throw new IllegalArgumentException("currency is empty!");
        }
        if (!TextUtils.isEmpty(currency) && TextUtils.isEmpty(country)) {
            ZePayManager.getInstance().notifyPayFail(1, -1, "start pay: Because you chose the currency, please choose the right country code", "-1");
            ZePayLogger.logger.d("start pay: Because you chose the currency, please choose the right country code.");
            return false;
        }
        ZePayManager.getInstance().setSelectedCountry(country);
        ZePayManager.getInstance().setCountryCode(country);
        ZePayManager.getInstance().setCurrency(currency);
        double fee = FeeCalculator.getInstance().getFee(amount);
        double finalPayAmount = amount + fee + psAmount;

        try {
            // The start event is tracked only after the checks above pass, and it records the
            // total with the fee rather than the caller's amount.
            PayGlobals.newEvent().setEvent("zp_null_startpay_ep").addCommonFields().putCountryCode(country).setCurrency(currency).putOrder(cpOrderId).putAmount(finalPayAmount).setPageId("").trackCommon2(10437006);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The total is stored before the country check, so it stays in PayGlobals even when the
        // check below fails.
        PayGlobals.amount = finalPayAmount;

        if (ZePayManager.getInstance().getCountryConfig() == null) {
            ZePayManager.getInstance().notifyPayFail(1, -1, "unsupported country", "-1");
            return false;
        }

        Intent intent = new Intent(CoreUtil.getContext(), PayActivityW.class);
        // The extras get amount, psAmount and fee as they are, whatever the key names say.
        intent.putExtra("TAG_AMOUNT_WITH_FEE", amount);
        intent.putExtra("TAG_AMOUNT_WITHOUT_FEE", psAmount);
        intent.putExtra("TAG_AMOUNT_FEE_RADIO", fee);
        intent.putExtra("cp_order_id", cpOrderId);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Looks up the stored order by epId in the manager's config store and confirms it against the
     * caller's order id, passing -1L as the final argument.
     */
    public static void confirm(long epId, String orderId) {
        OrderInfo orderInfo = ZePayManager.getInstance().getConfigStore().getOrder(epId);
        ZePayManager.getInstance().confirmPayment(orderInfo, orderId, -1L);
    }

    /**
     * Sets the SDK's test flag and the analytics test mode together. An analytics failure is
     * printed, and ZpConfig.test stays set.
     */
    public static void setTest(boolean isTest) {
        ZpConfig.test = isTest;
        try {
            AthenaAnalytics.setTest(isTest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A single static timestamp shared by every caller, holding the time of the last call that was
     * accepted.
     */
    private static long lastClickTime = 0L;

    /**
     * Only accepted calls move lastClickTime forward. For example, a call at t is accepted; one at
     * t+1500 is rejected and leaves t in place; one at t+2100 is 2100 after t and is accepted. An
     * elapsed time of 0 or less, meaning the same millisecond or a clock moved backwards, counts
     * as accepted.
     */
    public static boolean isFastDoubleClick() {
        long currentClickTime = System.currentTimeMillis();
        long elapseTime = currentClickTime - lastClickTime;
        if (0L < elapseTime && elapseTime < 2000L) {
            return true;
        } else {
            lastClickTime = currentClickTime;
            return false;
        }
    }


    /**
     * Implementations are held by ZePayManager once added through addListener. The failures raised
     * in this class reach them through the manager's notifyPayFail, always with status 1 and "-1"
     * as the last argument.
     */
    public interface IPayListener {
        void onStart(int status, String orderId, String msg);

        void onPayProcess(int status, String orderId, String msg, double amount);

        void onPayResult(int status, String orderId, String msg, double amount, String currencySymbol);

        void onPayFail(int status, String orderId, String msg);
    }
}
