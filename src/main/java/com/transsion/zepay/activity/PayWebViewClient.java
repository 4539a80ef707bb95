/*
 * Watches a WebView that loads a payment page and turns page events into calls on its
 * WebViewActivity. Any URL on one of three fixed hosts whose path contains "payment/callback"
 * opens the loading screen and finishes the activity. This can happen while the URL is being
 * checked for loading or when its page starts. The first page start whose URL contains targetUrl
 * starts a 60-second timer, and onPageLoadDone stops it and reports success or error at full
 * progress. The hasError, pageLoaded and firstPage flags carry state between these callbacks, and
 * the activity must be a WebViewActivity for the casts.
 */
package com.transsion.zepay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.transsion.zepay.R;
import com.transsion.zepay.utils.ZePayLogger;
import com.transsion.zepay.utils.ZePayManager;

class PayWebViewClient extends WebViewClient {
    /**
     * Matched by contains in onPageStarted and onReceivedError but by equals in onPageFinished and
     * onPageLoadDone.
     */
    private String targetUrl;
    private Activity activity;
    /**
     * Set only by onReceivedError and never cleared here, so once set, each later full load is
     * reported as an error.
     */
    private boolean hasError = false;
    /**
     * Bound to the main looper so the timeout runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // Reports a load error if the page has not finished loading within the timeout
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // pageLoaded only becomes true in onPageLoadDone at 100% progress, so a page still
            // loading after 60 s is reported as a timeout error.
            if (!pageLoaded) {
                ((WebViewActivity) activity).onLoadError(true);
                ZePayLogger.logger.d("loadUrlTimeOut");
            }
        }
    };
    /**
     * Turns false after the timer is posted, so the timeout is started at most once.
     */
    private boolean firstPage = true;
    private boolean pageLoaded = false;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        ZePayLogger.logger.i("shouldOverrideUrlLoading " + request.getUrl());
        // The result is false in every case, so the WebView still loads the URL; a callback URL
        // closes the activity as a side effect, and a null activity skips that.
        if (isCallbackUrl(request.getUrl())) {
            if (null == activity) {
                return false;
            }
            ((WebViewActivity)activity).openLoadingActivity();
            activity.finish();
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ZePayLogger.logger.i("shouldOverrideUrlLoading " + url);
        if (isCallbackUrl(url)) {
            if (null == activity) {
                return false;
            }
            ((WebViewActivity)activity).openLoadingActivity();
            activity.finish();
        }
        return false;
    }

    PayWebViewClient(Activity activity, String url) {
        this.activity = activity;
        this.targetUrl = url;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i("ZePay", "onPageStarted:" + url + ",Process:" + view.getProgress());
        super.onPageStarted(view, url, favicon);
        // With a redirect chain, only the first started URL containing targetUrl starts the timer;
        // later matches do nothing.
        if (url.contains(targetUrl) && firstPage) {
            firstPage = false;
            handler.postDelayed(timeoutRunnable, 60000);
        }

        if (isCallbackUrl(url)) {
            ((WebViewActivity)activity).openLoadingActivity();
            activity.finish();
            return;
        }
    }

    /**
     * The path test is a substring test on the whole URL, so query or fragment text can match too;
     * the URL then counts only if its host equals one of the three fixed hosts, and any other host
     * gives false.
     */
    private boolean isCallbackUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean isCallbackPath = url.contains("payment/callback");
        if (!isCallbackPath) {
            return false;
        } else {
            String host = Uri.parse(url).getHost();
            if (TextUtils.isEmpty(host)) {
                return false;
            }

            // The hosts are parsed again from fixed URLs on every call; only their host parts are
            // compared.
            String testHost = Uri.parse("https://test.pay.example/txn/paypal/payment/callback").getHost();
            String preHost = Uri.parse("https://pre.pay.example/txn/paypal/payment/callback").getHost();
            String releaseHost = Uri.parse("https://pay.example/txn/paypal/payment/callback").getHost();
            if (host.equals(testHost)) {
                return true;
            }
            if (host.equals(preHost)) {
                return true;
            }
            if (host.equals(releaseHost)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same host rules as the String version, but "payment/callback" must be in the path itself,
     * and an empty host is rejected before the path is read.
     */
    private boolean isCallbackUrl(Uri url) {

        if (TextUtils.isEmpty(url.getHost())) {
            return false;
        }
        boolean isCallbackPath = url.getPath().contains("payment/callback");
        if (!isCallbackPath) {
            return false;
        } else {
            String host = url.getHost();
            if (TextUtils.isEmpty(host)) {
                return false;
            }

            String testHost = Uri.parse("https://test.pay.example/txn/paypal/payment/callback").getHost();
            String preHost = Uri.parse("https://pre.pay.example/txn/paypal/payment/callback").getHost();
            String releaseHost = Uri.parse("https://pay.example/txn/paypal/payment/callback").getHost();
            if (host.equals(testHost)) {
                return true;
            }
            if (host.equals(preHost)) {
                return true;
            }
            if (host.equals(releaseHost)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        try {
            if (activity != null) {
                CommonDialog.CommonDialogBuilder commonDialog = new CommonDialog.CommonDialogBuilder(activity)
                        .setCancelColor(activity.getResources().getColor(R.color.pay_cancel_text))
                        .setSureColor(activity.getResources().getColor(R.color.pay_sure_red_text))
                        .setTitle(activity.getString(R.string.pay_ssl_tips))
                        .setSureButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelSsl(handler);
                            }
                        }, activity.getString(R.string.pay_ok))
                        .setCancelButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelSsl(handler);
                            }
                        }, activity.getString(R.string.pay_cancel))
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                    cancelSsl(handler);
                                }
                                // Returning false lets the dialog handle the back key in its usual
                                // way after the cancel.
                                return false;
                            }
                        })
                        .create();
                commonDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the load, reports a failed payment with code 0, amount 0 and the activity's order
     * id, then closes the activity.
     */
    private void cancelSsl(SslErrorHandler handler) {
        if (handler != null) {
            handler.cancel();
        }
        if (activity != null) {
            ZePayManager.getInstance().notifyPayFail(0, 0L,
                    "SSL certificate validation failed.", ((WebViewActivity) activity).getOrderId());
            activity.finish();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only the exact targetUrl gets the script, which replaces window.history.back with a call
        // to CloseObj.close(), an object the page's script scope is expected to have.
        if (targetUrl.equals(url)) {
            view.evaluateJavascript(" window.history.back = function(){console.log('back'); CloseObj.close();}", null);
        }
    }

    /**
     * Ends the timeout and reports the result only once progress reaches 100; below that it only
     * injects the back script again for targetUrl.
     */
    public void onPageLoadDone(WebView view, String url) {
        Log.i("ZePay", "onPageFinished:" + view.getProgress());
        if (view.getProgress() >= 100) {
            handler.removeCallbacks(timeoutRunnable);
            pageLoaded = true;
            if (hasError) {
                ((WebViewActivity)activity).onLoadError(false);
            } else {
                ((WebViewActivity)activity).onLoadSuccess();
            }
        }
        if (targetUrl.equals(url)) {
            view.evaluateJavascript(" window.history.back = function(){console.log('back'); CloseObj.close();}", null);
        }
    }

    /**
     * Drops the activity and handler references so this client no longer holds them.
     */
    public void release() {
        activity = null;
        handler = null;
    }

    public void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.i("ZePay", "onReceivedError:" + view.getUrl());
        // Errors count only when the current URL is empty or contains targetUrl; errors on other
        // pages leave hasError unchanged.
        if (TextUtils.isEmpty(view.getUrl()) || view.getUrl().contains(targetUrl)) {
            hasError = true;
        }
        super.onReceivedError(view, request, error);
    }
}
