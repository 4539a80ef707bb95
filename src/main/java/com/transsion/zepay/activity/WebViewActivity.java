/*
 * Hosts a payment web page in a WebView and turns its outcome into the next screen. onCreate
 * configures the WebView, registers a pay-result listener with the manager singleton, loads the
 * URL or HTML data from the intent and starts a periodic cleanup timer. PayWebViewClient reports
 * the load through onLoadSuccess or onLoadError, page script can call CloseObj.close, the back key
 * opens an exit confirmation, and a pay-fail callback opens a timeout dialog. Each exit path
 * starts LoadingActivity or ResultActivity with the order id, tracks an analytics page view and
 * finishes. Dialog flags and night mode go into the saved state so onResume can rebuild an open
 * dialog after a night-mode change.
 */
package com.transsion.zepay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.utils.DialogFactory;
import com.transsion.zepay.utils.NetworkUtils;
import com.transsion.zepay.utils.PayGlobals;
import com.transsion.zepay.utils.ZePayLogger;
import com.transsion.zepay.utils.ZePayManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * WebView Activity for pay.
 */
public class WebViewActivity extends Activity {

    WebView webView;
    private RelativeLayout loadingLayout;
    /**
     * Static, so every instance shares it and it outlives any one activity. It is set from the
     * "orderid" extra, then from saved state, and is read by every exit path and analytics event.
     */
    private static String orderId = null;
    /**
     * Set only when the timeout dialog is confirmed; onPayFail ignores later failures once it is
     * true. Saved under "finish".
     */
    boolean finished = false;
    /**
     * Lets only the first of onLoadSuccess or onLoadError track a result, and for errors show the
     * network dialog; later calls just hide the loading layout.
     */
    boolean pageLoaded = false;
    private ZePay.IPayListener payListener;
    /**
     * Created in onCreate; finish() and onDestroy call into it, so both need onCreate to have run.
     */
    private PayWebViewClient payWebViewClient;

    private void initViews() {
        DialogFactory.setWindowStyle(getWindow(), true);
        DialogFactory.setStatusBarColor(this, R.color.pay_white);
        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.webview);
        loadingLayout = findViewById(R.id.loading_layout);
    }

    private boolean isNightMode(Context context) {
        // Masks uiMode with UI_MODE_NIGHT_MASK so only the night bits are compared;
        // UI_MODE_NIGHT_UNDEFINED counts as day.
        int currentNightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;

        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Read from the configuration only on a fresh start. On recreation it comes from the saved
        // "lastModeIsBlack" instead, so onResume compares against the mode in which the dialogs
        // were last shown.
        if (null == savedInstanceState) {
            nightMode = isNightMode(this);
        }
        // The listener holds only a weak reference to this activity and is removed again in
        // onDestroy.
        payListener = new PayResultListener(this);
        ZePayManager.getInstance().addPayListener(payListener);
        // Placeholder page shown until the real URL or data load replaces it.
        webView.loadData("<HTML>Waiting...</HTML>", "text/html", "utf-8");
        String url = getIntent().getStringExtra("pay_web_url");
        String data = getIntent().getStringExtra("pay_web_data");
        try {
            orderId = getIntent().getStringExtra("orderid");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the intent extras are read, so saved values take precedence over the intent
        // on recreation.
        if (null != savedInstanceState) {
            orderId = savedInstanceState.getString("orderid");
            finished = savedInstanceState.getBoolean("finish");
            exitDialogShown = savedInstanceState.getBoolean("exitDialogShow");
            nightMode = savedInstanceState.getBoolean("lastModeIsBlack");
            timeOutDialogShown = savedInstanceState.getBoolean("timeOverDialogShow");
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        //the Scaling should be 100
        webSettings.setTextZoom(100);

        webSettings.setJavaScriptEnabled(true);

        // LOAD_CACHE_ELSE_NETWORK uses cached resources even when they are expired and goes to the
        // network only on a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        //the APP`s cache path
        String appCachePath = getFilesDir().getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setGeolocationDatabasePath(appCachePath);

        // Third-party cookies are accepted for this WebView on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Exposes JsInterface to page script as window.CloseObj, so the page can call
        // CloseObj.close(data).
        webView.addJavascriptInterface(new JsInterface(), "CloseObj");
        webView.setWebChromeClient(chromeClient);
        // The client receives the URL, or the HTML data when the URL is null or empty.
        payWebViewClient = new PayWebViewClient(this,
                TextUtils.isEmpty(url) ? data : url);
        webView.setWebViewClient(payWebViewClient);
        ZePayLogger.logger.d("webUrl:" + url);
        // A null URL loads the data string as HTML with no encoding argument.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.loadData(data, "text/html", null);
        }

        // Entry page view with exit 0. Tracking calls sit in try/catch throughout so an analytics
        // failure cannot break the payment flow.
        try {
            PayGlobals.newEvent().setPageId("zp_payweb")
                    .putInt("exit", 0).trackPageView(true, "zp_payweb_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
        injectWindowManager((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        // startTimer returns early if a timer already exists, so only one timer runs per activity.
        startTimer();
    }

    public class JsInterface {

        @JavascriptInterface
        public void close(String data) {
            ZePayLogger.logger.d("webCloseData:" + data);

            ZePayLogger.logger.d("openLoadingAct-ShowPayResult-orderid3:" + WebViewActivity.orderId);
            reportNullResult();
            Intent intent = new Intent(WebViewActivity.this, com.transsion.zepay.activity.LoadingActivity.class);
            intent.putExtra("orderid", orderId);
            startActivity(intent);
            try {
                PayGlobals.newEvent().setPageId("zp_payweb").putInt("exit", 0).trackPageView(false, "zp_payweb_pv");
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * Opens the loading screen for the current order.
     */
    public void openLoadingActivity() {
        reportNullResult();
        ZePayLogger.logger.d("openLoadingAct-ShowPayResult-orderid2:" + orderId);
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra("orderid", orderId);
        startActivity(intent);

        try {
            PayGlobals.newEvent().setPageId("zp_payweb").putInt("exit", 0).trackPageView(false, "zp_payweb_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLoadError(boolean isTimeout) {
        // The loading layout is hidden on every call, but only the first outcome is tracked and
        // handled.
        loadingLayout.setVisibility(View.GONE);
        if (pageLoaded) {
            return;
        }

        pageLoaded = true;
        ZePayLogger.logger.d("onPageFinished:onLoadError");
        //web Page Load Status
        try {
            PayGlobals.newEvent().setEvent("zp_payweb_sp_result_ep").putOrder(orderId)
                    .putInt("sp_load_res", 1).trackCommon2(10437006);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Network state outranks the timeout flag: no network gives 1 even for a timeout;
        // otherwise a timeout gives 0 and any other failure gives 2. For example, a timeout while
        // offline is reported as 1.
        int errorType;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            errorType = 1;
        } else if(isTimeout) {
            errorType = 0;
        } else {
            errorType = 2;
        }

        try {
            PayGlobals.newEvent().setPageId("zp_payerror").putInt("exit", 0)
                    .putString("page_name", "zp_payweb")
                    .putInt("error_re", errorType)
                    .trackPageView(true, "zp_payerror_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog's only way out leads to LoadingActivity, so a failed page load always leaves
        // this screen once the user responds.
        showNetworkErrorDialog(errorType);
    }

    public void onLoadSuccess() {
        // Hides the loading layout on every call but tracks a successful load (sp_load_res 0) only
        // if no outcome was recorded before.
        loadingLayout.setVisibility(View.GONE);
        if (pageLoaded) {
            return;
        }

        pageLoaded = true;
        ZePayLogger.logger.d("onPageFinished:loadSuccess");
        //web Page Load Status
        try {
            PayGlobals.newEvent().setEvent("zp_payweb_sp_result_ep").putOrder(orderId)
                    .putInt("sp_load_res", 0).trackCommon2(10437006);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("orderid", orderId);
        outState.putBoolean("finish", finished);
        outState.putBoolean("exitDialogShow", exitDialogShown);
        outState.putBoolean("lastModeIsBlack", nightMode);
        outState.putBoolean("timeOverDialogShow", timeOutDialogShown);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no further task posts cache clearing for a WebView that
        // is being destroyed.
        if (null != timer) {
            timer.cancel();
        }
        timer = null;
        // Unregistering the listener stops the manager from calling back into a destroyed
        // activity.
        ZePayManager.getInstance().removePayListener(payListener);
        payWebViewClient.release();
        releaseWebView();
        // The exit dialog belongs to this instance; the timeout dialog is static, so dismissing it
        // here also closes one shown by any other instance.
        if (null != exitDialog) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (null != timeOutDialog) {
            timeOutDialog.dismiss();
            timeOutDialog = null;
        }
        try {
            if (webView != null) {
                @SuppressWarnings("deprecation")
                ViewParent viewParent = webView.getParent();
                if (viewParent != null) {
                    ((ViewGroup) viewParent).removeView(webView);
                }
                webView.stopLoading();
                (webView.getSettings()).setJavaScriptEnabled(false);
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                webView.destroy();
            }
            webView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Loads an empty page, clears history, detaches the WebView from its parent, destroys it and
     * nulls the field. The parent cast requires that the WebView is still attached.
     */
    private void releaseWebView() {
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * onProgressChanged hands the current URL to the page client on every progress update, not
     * only at 100.
     */
    public WebChromeClient chromeClient =  new WebChromeClient(){

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.i("ZePay", "webLoadProcess:" + newProgress + ",url:" + webView.getUrl());
            payWebViewClient.onPageLoadDone(view, webView.getUrl());
        }

        // Returning true tells the WebView the app handles the alert, and the page then waits
        // until the JsResult is confirmed or cancelled. Sure confirms; cancel or a back-key
        // release cancels. While finishing it returns true without showing anything, and any
        // exception while building the dialog is swallowed.
        public boolean onJsAlert(WebView view, String url, final String message,
                                 final JsResult result) {
            if (isFinishing()) {
                return true;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new CommonDialog.CommonDialogBuilder(WebViewActivity.this)
                            .setCancelColor(getResources().getColor(R.color.pay_cancel_text))
                            .setSureColor(getResources().getColor(R.color.pay_sure_red_text))
                            .setTitle(message)
                            .setSureButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (result != null) {
                                        result.confirm();
                                    }
                                }
                            }, getString(R.string.pay_ok))
                            .setCancelButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (result != null) {
                                        result.cancel();
                                    }
                                } }, getString(R.string.pay_cancel)).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // Returns false so the dialog's default back handling still
                                    // runs after the result is cancelled.
                                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && result != null) {
                                        result.cancel();
                                    }
                                    return false;
                                }
                            }).create().show();
                    } catch (Exception e) {
                        //NOP
                    }
                }
            });

            return true;
        }

        // Same handling as onJsAlert: sure confirms the JsResult, and the cancel button or a
        // back-key release cancels it, so the page script receives true or false.
        public boolean onJsConfirm(WebView view, String url, final String message,
                                   final JsResult result) {
            if (isFinishing()) {
                return true;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new CommonDialog.CommonDialogBuilder(WebViewActivity.this)
                                .setCancelColor(getResources().getColor(R.color.pay_cancel_text))
                                .setSureColor(getResources().getColor(R.color.pay_sure_red_text))
                                .setTitle(message).setSureButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (result != null) {
                                        result.confirm();
                                    }
                                }
                            }, getString(R.string.pay_ok)).setCancelButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (result != null) {
                                        result.cancel();
                                    } } }, getString(R.string.pay_cancel)).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && result != null) {
                                        result.cancel();
                                    }
                                    return false;
                                }
                            }).create().show();
                    } catch (Exception e) {
                        //NOP
                    }
                }
            });

            return true;
        }
    };
    /**
     * Created once by startTimer and cancelled and nulled in onDestroy.
     */
    private Timer timer;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the user can leave only through the exit dialog's
        // buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        // Posted to the UI thread. Any existing exit dialog is dismissed and replaced, and
        // exitDialogShown is set so onResume can rebuild the dialog after a night-mode change.
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    exitDialogShown = true;
                    if (null != exitDialog) {
                        exitDialog.dismiss();
                        exitDialog = null;
                    }
                    exitDialog = new CommonDialog.CommonDialogBuilder(
                        WebViewActivity.this).setSureColor(
                        getResources().getColor(R.color.pay_sure_red_text)).setTitle(
                        getString(R.string.pay_cancel_pay)).setSureButton(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming exit opens LoadingActivity, resets the order's
                                // pending count, tracks exit 1, reports a null result, clears the
                                // flag and finishes.
                                Intent intent = new Intent(WebViewActivity.this, com.transsion.zepay.activity.LoadingActivity.class);
                                intent.putExtra("orderid", orderId);
                                startActivity(intent);

                                ZePayManager.getInstance().initPendingCount(orderId);
                                try {
                                    PayGlobals.newEvent().setPageId("zp_payweb").putInt("exit", 1).trackPageView(false, "zp_payweb_pv");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                reportNullResult();
                                exitDialogShown = false;
                                if (null != exitDialog) {
                                    exitDialog.dismiss();
                                    exitDialog = null;
                                }
                                finish(); } }, getString(R.string.pay_ok)).setCancelButton(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(
                                View v) {
                                // Cancelling only clears the flag and closes the dialog; the page
                                // stays open.
                                exitDialogShown = false;
                                if (null != exitDialog) {
                                    exitDialog.dismiss();
                                    exitDialog = null;
                                } } }, getString(R.string.pay_cancel)).create();
                    exitDialog.show();
                }
           }
        );
    }

    private void reportNullResult() {
        // Reads the cached request entry for the static order id (keys spid, cc, cur, amt, order).
        // A missing entry or key, or a number that does not parse, throws and is caught, so the
        // event is simply not sent.
        try {
            ConcurrentHashMap<String, String> requestEntry = ZePayManager.getInstance().getCacheEntry(orderId);
            PayGlobals.newEvent().setEvent("zp_null_res_ld_ep").putSpId(Long.parseLong(requestEntry.get("spid")))
                    .putCountryCode(requestEntry.get("cc")).setCurrency(requestEntry.get("cur")).putAmount(Double.parseDouble(requestEntry.get("amt")))
                    .putOrder(requestEntry.get("order")).putInt("loading_res", 0).setPageId("zp_payloading").trackCommon2(10437006);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static with a weak reference so the manager's listener list does not keep the activity
     * alive. Every callback returns early once the activity is gone, finishing or destroyed.
     */
    private static class PayResultListener implements ZePay.IPayListener {
        WeakReference<WebViewActivity> activityRef;

        PayResultListener(WebViewActivity weAct) {
            activityRef = new WeakReference<>(weAct);
        }

        @Override
        public void onStart(int spid, String orderId, String message) {
        }

        @Override
        public void onPayProcess(int spid, String orderId, String message, double totalAmount) {
        }

        @Override
        public void onPayResult(int spid, String orderId, String cc, double amount,
                                String resultJson) {
            Activity weAct = activityRef.get();
            if (null == weAct || weAct.isFinishing() || weAct.isDestroyed()) {
                return;
            }

            try {
                JSONObject obj = new JSONObject(resultJson);
                int status = obj.getInt("status");
                double amountId = obj.getDouble("amount");
                String cpOrderId = obj.getString("cpOrderId");
                String resultOrderId = obj.getString("orderId");
                String message = obj.getString("message");

                Intent intent = new Intent(weAct, ResultActivity.class);

                if (0 != status) {
                    intent.putExtra("result", message);
                }
                intent.putExtra("amount_id", amountId);
                intent.putExtra("cp_order_id", cpOrderId);
                intent.putExtra("order_id", resultOrderId);

                weAct.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                PayGlobals.newEvent().setPageId("zp_payweb").putInt("exit", 0).trackPageView(false, "zp_payweb_pv");
            } catch (Exception e) {
                e.printStackTrace();
            }

            weAct.finish();
        }

        @Override
        public void onPayFail(int spid, String orderId, String message) {
            WebViewActivity weAct = activityRef.get();
            if (null == weAct || weAct.isFinishing() || weAct.isDestroyed()) {
                return;
            }

            if (weAct.finished) {
                return;
            }

            showTimeOutDialog(weAct);
        }
    }

    /**
     * Static because the dialog and its flag are static. It runs on the UI thread and replaces any
     * existing timeout dialog. The dialog ignores outside touches, but the back key can still
     * close it because cancelable keeps its default of true.
     */
    private static void showTimeOutDialog(final WebViewActivity activity) {
        activity.runOnUiThread(
            new Runnable() {
            @Override
            public void run() {
                timeOutDialogShown = true;
                if (null != timeOutDialog) {
                    timeOutDialog.dismiss();
                    timeOutDialog = null;
                }
                timeOutDialog = new CommonDialog.CommonDialogBuilder(activity)
                        .setSureColor(activity.getResources().getColor(R.color.pay_sure_red_text))
                        .setTitle(activity.getString(R.string.pay_time_out))
                        .setCanceledOnTouchOutside(false)
                        .setSureButton(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Confirming marks the activity finished, sends a pay
                                        // failure with code -1 for the order, tracks exit 2,
                                        // clears the flag and finishes.
                                        activity.finished = true;
                                        try {
                                            ConcurrentHashMap<String, String> cachedEntry =
                                                    ZePayManager.getInstance().getCacheEntry(orderId);
                                            ZePayManager.getInstance()
                                                    .notifyPayFail(-1, Long.parseLong(cachedEntry.get("spid")),
                                                            activity.getResources().getString(R.string.zepay_pay_timeout),
                                                            activity.getOrderId());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            // If the cached entry is missing or its spid does not
                                            // parse, the failure is still sent, with spid -1.
                                            ZePayManager.getInstance()
                                                    .notifyPayFail(-1, -1L,
                                                            activity.getResources().getString(R.string.zepay_pay_timeout),
                                                            activity.getOrderId());
                                        }
                                        try {
                                            PayGlobals.newEvent().setPageId("zp_payweb").putInt("exit", 2)
                                                    .trackPageView(false, "zp_payweb_pv");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        timeOutDialogShown = false;
                                        if (null != timeOutDialog) {
                                            timeOutDialog.dismiss();
                                            timeOutDialog = null;
                                        }
                                        if (null != activity) {
                                            activity.finish();
                                        }
                                    }
                        }, activity.getString(R.string.pay_ok)).create();
                timeOutDialog.show();
            }
        });
    }

    /**
     * Returns the static order id shared by all instances.
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * One-button dialog that outside touches cannot close. The sure button and a back-key release
     * both open LoadingActivity, track exit 1 with the error type, mark the order cancelled and
     * finish. The tracking calls here are not wrapped in try/catch.
     */
    private void showNetworkErrorDialog(final int errorType) {
        new CommonDialog.CommonDialogBuilder(
                this).setSureColor(
                    getResources().getColor(
                        R.color.pay_sure_blue_text))
                    .setTitle(
                        getString(
                            R.string.pay_check_network))
                    .setCanceledOnTouchOutside(false)
                    .setSureButton(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent
                                    intent =
                                    new Intent(
                                        WebViewActivity.this,
                                        com.transsion.zepay.activity.LoadingActivity.class);
                                intent.putExtra("orderid", orderId);
                                startActivity(intent);
                                PayGlobals.newEvent().setPageId("zp_payerror")
                                        .putInt("exit", 1)
                                        .putString("page_name", "zp_payweb")
                                        .putInt("error_re", errorType)
                                        .trackPageView(false, "zp_payerror_pv");
                                ZePayManager.getInstance().setCancelledOrder(orderId);
                                finish(); } }, getString(R.string.pay_ok)).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                    Intent intent = new Intent(WebViewActivity.this, com.transsion.zepay.activity.LoadingActivity.class);
                                    intent.putExtra("orderid", orderId);
                                    startActivity(intent);
                                    PayGlobals.newEvent().setPageId("zp_payerror")
                                            .putInt("exit", 1)
                                            .putString("page_name", "zp_payweb")
                                            .putInt("error_re", errorType)
                                            .trackPageView(false, "zp_payerror_pv");
                                    ZePayManager.getInstance().setCancelledOrder(orderId);
                                    finish();
                                }
                                return false;
                            }
                            }).create().show();
    }

    @Override
    public void finish() {
        // Every finish() call, from any dialog or callback, cancels the page client's timeout
        // first.
        payWebViewClient.cancelTimeout();
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only when the night mode differs from the stored value. Example: the exit dialog is
        // open, the user switches to dark mode and the activity is recreated; the saved mode is
        // still day, so this branch re-shows the exit dialog with the current theme.
        boolean isNightModeNow = isNightMode(this);
        if (nightMode != isNightModeNow) {
            nightMode = isNightModeNow;

            if (exitDialogShown) {
                showExitDialog();
            }

            if (timeOutDialogShown) {
                showTimeOutDialog(this);
            }
            ZePayLogger.logger.d("onConfigurationChanged:currentNightMode:"
                    + isNightModeNow+",dialogStatus:Changed:"+exitDialogShown);
        }
    }

    /**
     * Periodically clears the WebView drawing cache and requests a garbage collection.
     */
    private void startTimer() {
        // The task first runs after 1000 ms and then every 5000 ms on the timer's own thread. The
        // cache clearing is posted to the UI thread, while the garbage collection request is made
        // from the timer thread.
        if (null != timer) {
            return;
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearDrawingCache(webView);
                    }
                });
                Runtime.getRuntime().gc();
            }
        };
        timer.schedule(task, 1000, 5000);
    }

    private void clearDrawingCache(WebView wv){
        // Returns when there is no WebView, no drawing cache, or the cached bitmap is already
        // recycled; otherwise the cache is destroyed.
        if (null == wv) {
            return;
        }

        if (null == wv.getDrawingCache()) {
            return;
        }

        if (wv.getDrawingCache().isRecycled()) {
            return;
        }

        wv.destroyDrawingCache();
    }

    /**
     * Sets the given WindowManager on the legacy WebView config callback
     * (WebViewCore.mBrowserFrame.sConfigCallback) through reflection.
     *
     * @param wm the window manager to set
     */
    public void injectWindowManager(WindowManager wm) {
        // Any field lookup that throws, such as NoSuchFieldException when a field does not exist,
        // is caught and ignored, so the method then does nothing.
        try {
            Field webViewCoreF =
                    WebView.class.getDeclaredField("mWebViewCore");
            Class<?> classType = webViewCoreF.getType();

            Field browserFrameF =
                    classType.getDeclaredField("mBrowserFrame");
            classType = browserFrameF.getType();

            Field sConfigCallbackF =
                    classType.getDeclaredField("sConfigCallback");
            sConfigCallbackF.setAccessible(true);
            // A static field is read with a null receiver. A null value means there is no callback
            // object to modify, so the method returns.
            Object sConfigCallback = sConfigCallbackF.get(null);
            if (null == sConfigCallback) {
                return;
            }

            Field mWindowManagerF = sConfigCallbackF.getType()
                    .getDeclaredField("mWindowManager");
            mWindowManagerF.setAccessible(true);
            mWindowManagerF.set(sConfigCallback, wm);

        } catch (Exception ignore) {
        }
    }

    /**
     * Per-instance flag for the exit dialog, saved and restored with the instance state.
     */
    private boolean exitDialogShown = false;
    /**
     * Static, like the timeout dialog, so every instance shares it.
     */
    private static boolean timeOutDialogShown = false;
    private boolean nightMode = false;
    private CommonDialog.CommonDialogBuilder exitDialog;
    /**
     * Static builder for the timeout dialog, so showing one in any instance dismisses the one
     * already open.
     */
    private static CommonDialog.CommonDialogBuilder timeOutDialog;
}
