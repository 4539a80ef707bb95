/*
 * Drives an order through the SDK's screens under Robolectric. pay(sp) starts a payment for
 * country NG, picks an SP and submits it. The tests then follow the chain of started activities
 * (loading, result, web page) and set the test server's order state to reach each outcome.
 * Listener callbacks collect in the base class's calls list and are matched with called(). Dialogs
 * are taken as the latest one shown and identified by their title.
 */
package com.transsion.zepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.zepay.activity.LoadingActivity;
import com.transsion.zepay.activity.PayActivity;
import com.transsion.zepay.activity.ResultActivity;
import com.transsion.zepay.activity.WebViewActivity;
import com.transsion.zepay.utils.ZePayManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import zp.PayCallbackHolder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderFlowTest extends SdkTestBase {

    /**
     * The order id the test server gave the last submitted payment, read after the "start"
     * callback.
     */
    private String id;
    /**
     * How many times the close listener ran. JUnit makes a new instance for each test, so it
     * counts from 0.
     */
    private int closed;

    private Activity pay(int sp) throws Exception {
        initSdk();
        assertTrue(ZePay.startPay(host, 100, "cp-1", "NG", "NGN"));
        PayActivity pay = follow(host, PayActivity.class);
        ListView list = pay.findViewById(R.id.list_sp);
        // Selects the SP at list position sp. In these tests, position 0 leads to the web page and
        // position 1 to the loading page.
        list.performItemClick(list.getChildAt(sp), sp, sp);
        // Only position 0 gets the email field filled; the phone field is filled for both.
        if (sp == 0) {
            ((EditText) pay.findViewById(R.id.editText_account)).setText("a@b.com");
        }
        ((EditText) pay.findViewById(R.id.editText_account2)).setText("8012345678");
        pay.findViewById(R.id.button_pay).performClick();
        // The "start" callback comes once the order exists, so only then does lastOrderId() hold
        // this order's id.
        waitFor(() -> called("start"), 10000);
        id = server.lastOrderId();
        PayCallbackHolder.listener = () -> closed++;
        return pay;
    }

    private ResultActivity result(String state, String call) throws Exception {
        LoadingActivity loading = follow(pay(1), LoadingActivity.class);
        // A null state leaves the order unpaid, which the timeout test relies on.
        if (state != null) {
            server.setOrderState(id, state);
        }
        waitFor(() -> called(call), 15000);
        // The loading page must already be finishing when the outcome callback arrives, before its
        // result page is followed.
        assertTrue(loading.isFinishing());
        return follow(loading, ResultActivity.class);
    }

    private static String text(Object on, int viewId) throws Exception {
        // Reflection lets one helper read text from both activities and dialogs, since each has a
        // public findViewById(int).
        Method find = on.getClass().getMethod("findViewById", int.class);
        return ((TextView) find.invoke(on, viewId)).getText().toString();
    }

    private static String next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Keeps only the simple class name, e.g. "a.b.activity.LoadingActivity" becomes
        // "LoadingActivity". Returns null when nothing was started.
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    private static Dialog dialog(String title) throws Exception {
        // Dialogs appear from posted work, so the looper is drained before the latest one is
        // taken.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.tv_title));
        return dialog;
    }

    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Drains the looper so the work the button posts, such as finishing or starting
        // activities, has run before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static void back(Activity page) {
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private WebViewActivity open(Intent intent) {
        return page(WebViewActivity.class, intent);
    }

    @Test
    public void paidOrderEndsOnSuccessPageWithDetailsAndAds() throws Exception {
        ResultActivity page = result("paid", "result 0");
        assertEquals("Payment successful", text(page, R.id.textView_result));
        assertEquals("100.00", text(page, R.id.textView_amount));
        assertEquals("NGN", text(page, R.id.textView_currency));
        assertEquals("cp-1", text(page, R.id.textView_cp_order_id));
        assertEquals(id, text(page, R.id.textView_order_id));
        assertEquals("Wallet", text(page, R.id.textView_pay_method));
        assertEquals("Demo Game", text(page, R.id.textView_cp));
        // The success page hides the try-again button.
        assertEquals(View.GONE, page.findViewById(R.id.button_again).getVisibility());
        ViewPager pager = page.findViewById(R.id.viewpager);
        LinearLayout dots = page.findViewById(R.id.ll_point_container);
        // Three dots means the server's three ads are loaded into the carousel.
        waitFor(() -> pager.getAdapter() != null && dots.getChildCount() == 3, 10000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.adLayout).getVisibility());
        page.findViewById(R.id.button_home).performClick();
        // The home button runs the close listener exactly once and finishes the page.
        assertEquals(1, closed);
        assertTrue(page.isFinishing());
    }

    @Test
    public void failedOrderEndsOnFailurePageWithTryAgainAndClose() throws Exception {
        ResultActivity page = result("failed", "fail 1");
        Intent again = page.getIntent();
        assertEquals("Payment failed", text(page, R.id.textView_result));
        assertEquals("payment failed", text(page, R.id.textView_tip));
        // Clears the click time left by startPay in pay(), or the retry would fall inside the 2 s
        // window and be dropped.
        setStatic(ZePay.class, "lastClickTime", 0L);
        page.findViewById(R.id.button_again).performClick();
        // Try again reopens the payment page and finishes this one without running the close
        // listener, since the later close brings closed to exactly 1.
        assertEquals("PayActivity", next(page));
        assertTrue(page.isFinishing());
        // A fresh result page from the same intent tests the close icon on its own.
        page = page(ResultActivity.class, again);
        page.findViewById(R.id.imageView_close).performClick();
        assertEquals(1, closed);
        assertTrue(page.isFinishing());
    }

    // the carousel pages through one and two ads (neighbours share a view) and six (five descriptions)
    @Test
    public void adCarouselPagesThroughFewAndManyAds() throws Exception {
        Intent intent = result("failed", "fail 1").getIntent();
        // Reads the server's config data by reflection to swap its ad list. The finally block puts
        // the original list back.
        JSONObject data = (JSONObject) field(server, "data");
        JSONArray ads = data.getJSONArray("ads");
        try {
            for (int count : new int[]{1, 2, 6}) {
                JSONArray some = new JSONArray();
                for (int i = 0; i < count; i++) {
                    some.put(ads.get(0));
                }
                data.put("ads", some);
                ResultActivity page = page(ResultActivity.class, intent);
                ViewPager pager = page.findViewById(R.id.viewpager);
                LinearLayout dots = page.findViewById(R.id.ll_point_container);
                waitFor(() -> pager.getAdapter() != null && dots.getChildCount() == count, 10000);
                for (int i = 1; i <= count; i++) {
                    // Index 5000000 + i is far from both ends of the pager's range. The enabled
                    // dot must be the one at current % count: for example, 5000003 with 2 ads
                    // gives dot 1.
                    pager.setCurrentItem(5000000 + i, false);
                    shadowOf(getMainLooper()).idle();
                    assertTrue(dots.getChildAt(pager.getCurrentItem() % count).isEnabled());
                    boolean shown = false;
                    for (int k = 0; k < pager.getChildCount(); k++) {
                        // A child whose left edge equals the scroll offset is the page in view. If
                        // there is none, the current page is blank.
                        shown |= pager.getChildAt(k).getLeft() == pager.getScrollX();
                    }
                    assertTrue(count + " ads: page " + pager.getCurrentItem() + " is blank", shown);
                }
            }
        } finally {
            data.put("ads", ads);
        }
    }

    @Test
    public void unpaidOrderTimesOutOnFailurePage() throws Exception {
        long start = System.currentTimeMillis();
        ResultActivity page = result(null, "fail -2");
        // With no state set, the order ends only at the polling timeout, at least 6 s before "fail
        // -2".
        assertTrue(System.currentTimeMillis() - start >= 6000);
        assertEquals("Payment failed", text(page, R.id.textView_result));
        assertEquals("payment timed out", text(page, R.id.textView_tip));
    }

    @Test
    public void loadingPageQuitStopsWaiting() throws Exception {
        LoadingActivity loading = follow(pay(1), LoadingActivity.class);
        back(loading);
        click(dialog("Stop waiting for the payment result?"), R.id.tv_sure);
        assertTrue(loading.isFinishing());
        server.setOrderState(id, "paid");
        // Waits 2.5 s, more than two polls at ZpConfig's default 1000 ms interval, so a poll still
        // running would have seen "paid" and reported a result.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end, 5000);
        assertFalse(called("result"));
        assertNull(next(loading));
    }

    @Test
    public void confirmReportsTheOrderStateThroughItsSp() throws Exception {
        pay(1);
        ZePayManager.getInstance().setShowPayResult(false, id);
        // While the order is unpaid, confirming with SP id 1002 reports "process 0", and after it
        // becomes paid "result 0". Id 1001 gives code 6 "sp does not match", and an id absent from
        // the config gives "unknown sp".
        ZePay.confirm(1002, id);
        waitFor(() -> called("process 0"), 10000);
        server.setOrderState(id, "paid");
        ZePay.confirm(1002, id);
        waitFor(() -> called("result 0"), 10000);
        ZePay.confirm(1001, id);
        waitFor(() -> called("fail 6 sp does not match"), 10000);
        ZePay.confirm(4242, id);
        waitFor(() -> called("fail 1 unknown sp"), 10000);
    }

    @Test
    public void webPageLoadsUrlAndLeavesOnCallbackOrJsClose() throws Exception {
        Intent intent = shadowOf(pay(0)).getNextStartedActivity();
        assertEquals("WebViewActivity", intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        WebViewActivity web = open(intent);
        WebView view = web.findViewById(R.id.webview);
        assertEquals(server.getBaseUrl() + "/web/pay?orderId=" + id, shadowOf(view).getLastLoadedUrl());
        // The web view must refuse mixed HTTP content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Neither a non-callback path on an accepted host nor the callback path on another host
        // may start an activity or finish the page.
        for (String url : new String[]{"https://test.pay.example/txn/paypal/pay?x=1",
                "https://evil.example/txn/paypal/payment/callback?x=1"}) {
            client.shouldOverrideUrlLoading(view, url);
            assertNull(next(web));
            assertFalse(web.isFinishing());
        }
        // The callback path on each of these hosts finishes the page and starts the loading page.
        // Inside the loop, the local host hides the inherited host field.
        for (String host : new String[]{"test.pay.example", "pre.pay.example", "pay.example"}) {
            web = open(intent);
            view = web.findViewById(R.id.webview);
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://" + host + "/txn/paypal/payment/callback?x=1");
            assertEquals(host, "LoadingActivity", next(web));
            assertTrue(web.isFinishing());
        }
        // The page exposes a JavaScript object named "CloseObj". Its close call leaves for the
        // loading page in the same way as the callback URL.
        web = open(intent);
        view = web.findViewById(R.id.webview);
        ((WebViewActivity.JsInterface) shadowOf(view).getJavascriptInterface("CloseObj")).close("{}");
        assertEquals("LoadingActivity", next(web));
        assertTrue(web.isFinishing());
    }

    @Test
    public void webPageDialogs() throws Exception {
        Intent intent = shadowOf(pay(0)).getNextStartedActivity();
        WebViewActivity web = open(intent);
        back(web);
        click(dialog("Cancel this payment?"), R.id.tv_sure);
        assertEquals("LoadingActivity", next(web));
        assertTrue(web.isFinishing());

        // Both dialog buttons must end the same way: the SSL handler is cancelled and never
        // proceeds, the listener gets code 0, and the page finishes.
        for (int button : new int[]{R.id.tv_sure, R.id.tv_cancel}) {
            calls.clear();
            web = open(intent);
            WebView view = web.findViewById(R.id.webview);
            StringBuilder ssl = new StringBuilder();
            shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
                @Override
                public void cancel() {
                    ssl.append("cancel");
                }

                @Override
                public void proceed() {
                    ssl.append("proceed");
                }
            }, null);
            click(dialog("The security certificate of this page is not trusted, so the page is not opened."), button);
            assertEquals("cancel", ssl.toString());
            assertTrue(called("fail 0 SSL certificate validation failed."));
            assertTrue(web.isFinishing());
        }

        web = open(intent);
        // A failed state that arrives while the web page is open shows a "Payment timed out"
        // dialog on that page and leaves it open.
        server.setOrderState(id, "failed");
        waitFor(() -> called("fail 1"), 10000);
        // The dialog's context wraps the web activity, which shows that the dialog belongs to that
        // page.
        assertEquals(web, ((ContextWrapper) dialog("Payment timed out").getContext()).getBaseContext());
        assertFalse(web.isFinishing());

        web = open(intent);
        // A load error with true shows the network dialog; confirming it leads to the loading
        // page.
        web.onLoadError(true);
        click(dialog("Please check your network connection"), R.id.tv_sure);
        assertEquals("LoadingActivity", next(web));
        assertTrue(web.isFinishing());
    }
}
