/*
 * Robolectric tests that drive the pay pages, PayActivity and the fee page PayActivityW, end to
 * end against the server from SdkTestBase. Each test starts the SDK, calls ZePay.startPay or
 * startPayAddFee from the host activity, then builds the page that call started through follow.
 * Small helpers read views, press dialog buttons and Back, and idle the main looper so posted UI
 * work runs before an assertion. Results are checked three ways: the strings the recorder listener
 * adds to calls, the server's order count and last order id, and the next Intent the page started.
 */
package com.transsion.zepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.zepay.activity.LoadingActivity;
import com.transsion.zepay.activity.PayActivity;
import com.transsion.zepay.activity.PayActivityW;
import com.transsion.zepay.activity.ResultActivity;
import com.transsion.zepay.activity.SpInfoAdapter;
import com.transsion.zepay.activity.WebViewActivity;
import com.transsion.zepay.utils.ZePayManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayPageTest extends SdkTestBase {

    /**
     * initSdk must finish before startPay. With preset false the chosen country is cleared after
     * startPay but before follow builds the page, so the page opens without one and shows the
     * country picker arrow.
     */
    private PayActivity open(boolean preset) throws Exception {
        initSdk();
        assertTrue(ZePay.startPay(host, 100, "cp-1", "NG", "NGN"));
        if (!preset) {
            ZePayManager.getInstance().setSelectedCountry(null);
        }
        return follow(host, PayActivity.class);
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass such as EditText, or a
     * ClassCastException ends the test.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String hint(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getHint().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Returns a View visibility constant (VISIBLE, INVISIBLE or GONE), which the tests compare
     * with View.GONE or View.VISIBLE.
     */
    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Fails if the latest dialog is not showing, and throws a NullPointerException if no dialog
     * was ever shown; tv_title is the title view of the pages' dialog layout.
     */
    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * The idle lets work the button posts, such as finishing the page or reporting a callback, run
     * before the caller asserts.
     */
    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void back(Activity a) {
        // Sends only ACTION_DOWN straight to onKeyDown, without a matching ACTION_UP; that down
        // event alone is enough to bring up the exit dialog.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    /** A config sync against a closed port, which the page answers with its network dialog. */
    private static void failSync(Activity page) throws Exception {
        // Keeps the current server address so the finally block can put it back for the rest of
        // the test.
        String serverUrl = System.getProperty("zepay.server");
        int closedPort;
        // Binding port 0 gets a free port from the OS; closing the socket leaves nothing listening
        // there, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            System.setProperty("zepay.server", "https://127.0.0.1:" + closedPort);
            ZePayManager.getInstance().syncConfig();
            // The sync reports from another thread, so this polls for up to 10 s of wall-clock
            // time until a dialog is showing.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        } finally {
            System.setProperty("zepay.server", serverUrl);
        }
        // The title check tells the network dialog apart from any other dialog the page could
        // show.
        assertEquals(page.getString(R.string.pay_check_network), dialogTitle());
    }

    /** The country picker of the page: the menu's list once it is shown. */
    private static ListView countryMenu(Activity pay) {
        // The picker opens in a separate popup window that is not in the activity's view tree, so
        // the window manager's root views are searched for the list instead.
        pay.findViewById(R.id.textView_country).performClick();
        shadowOf(getMainLooper()).idle();
        ListView menu = null;
        ShadowWindowManagerImpl wm = Shadow.extract(pay.getSystemService(Context.WINDOW_SERVICE));
        // If several roots hold the list, the last one in the window manager's order is kept.
        for (View root : wm.getViews()) {
            if (root.findViewById(R.id.popup_view_listView) != null) {
                menu = root.findViewById(R.id.popup_view_listView);
            }
        }
        assertNotNull("no country menu shown", menu);
        return menu;
    }

    /** The page shows the country and its SPs; a direct SP's Pay creates the order and opens the loading page. */
    @Test
    public void payPageShowsCountryAndDirectSpGoesToLoadingPage() throws Exception {
        // The preset keeps Nigeria, the country passed to startPay, as the selected country.
        PayActivity pay = open(true);
        assertEquals("Nigeria", text(pay, R.id.textView_country));
        ImageView flag = pay.findViewById(R.id.imageView_country);
        // The flag image arrives asynchronously, so the test polls until a drawable is set.
        waitFor(() -> flag.getDrawable() != null, 10000);
        ListView list = pay.findViewById(R.id.list_sp);
        SpInfoAdapter sps = (SpInfoAdapter) list.getAdapter();
        // The server's Nigeria config lists two SPs, 1001 and 1002, in that order.
        assertEquals(2, sps.getCount());
        assertEquals(1001, sps.getItemAt(0).getSpId());
        assertEquals(1002, sps.getItemAt(1).getSpId());
        // Selecting position 1 (SP 1002) hides the email field and leaves only the 10-digit phone
        // field with the +234 prefix.
        list.performItemClick(null, 1, 1);
        assertEquals(View.GONE, shown(pay, R.id.editText_account));
        assertEquals(View.VISIBLE, shown(pay, R.id.editText_account2));
        assertEquals("10 digits", hint(pay, R.id.editText_account2));
        assertEquals("+234", text(pay, R.id.tv_country_number));
        // The server is shared by every test in the JVM, so the order count is read first and
        // later compared relative to it.
        int orders = server.orderCount();
        type(pay, R.id.editText_account2, "8012345678");
        pay.findViewById(R.id.button_pay).performClick();
        // The order is created off the main thread; onStart is the first sign that it has
        // finished.
        waitFor(() -> called("start"), 10000);
        assertEquals(orders + 1, server.orderCount());
        // The direct SP reports status 101, and its message is JSON carrying the order id the
        // server just created.
        assertTrue(calls.toString(), called("start 101 {\"orderid\":\"" + server.lastOrderId() + "\"}"));
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.lastOrderId(), next.getStringExtra("orderid"));
        // On this path the pay page finishes itself after starting LoadingActivity.
        assertTrue(pay.isFinishing());
    }

    /** Email rule: a bad email toasts and sends nothing; a good one opens the web page; the account is refilled next time. */
    @Test
    public void webSpChecksEmailOpensWebPageAndRefillsSavedAccount() throws Exception {
        PayActivity pay = open(true);
        // With the page's initial SP both the email field and the phone field are shown.
        assertEquals(View.VISIBLE, shown(pay, R.id.editText_account));
        assertEquals("you@example.com", hint(pay, R.id.editText_account));
        assertEquals("10 digits", hint(pay, R.id.editText_account2));
        int orders = server.orderCount();
        type(pay, R.id.editText_account, "not-an-email");
        type(pay, R.id.editText_account2, "8012345678");
        // An invalid email is rejected before any request: a toast appears, the order count is
        // unchanged, no callback is recorded and the page stays open.
        pay.findViewById(R.id.button_pay).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(pay.getString(R.string.zepay_email_error), ShadowToast.getTextOfLatestToast());
        assertEquals(orders, server.orderCount());
        assertTrue(calls.isEmpty());
        assertFalse(pay.isFinishing());
        type(pay, R.id.editText_account, "me@example.com");
        pay.findViewById(R.id.button_pay).performClick();
        // The web SP reports status 102, where the direct SP reported 101.
        waitFor(() -> called("start 102"), 10000);
        String orderId = server.lastOrderId();
        Intent web = shadowOf(pay).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(orderId, web.getStringExtra("orderid"));
        // The web page's URL ends with /web/pay?orderId= followed by the new order id.
        assertTrue(web.getStringExtra("pay_web_url"), web.getStringExtra("pay_web_url").endsWith("/web/pay?orderId=" + orderId));
        // Zeroes ZePay.lastClickTime again, as freshSdk does, before the second startPay in this
        // test, which must return true.
        setStatic(ZePay.class, "lastClickTime", 0L);
        assertTrue(ZePay.startPay(host, 100, "cp-2", "NG", "NGN"));
        PayActivity again = follow(host, PayActivity.class);
        // The new page is filled with the email and phone number from the pay that succeeded
        // before.
        assertEquals("me@example.com", text(again, R.id.editText_account));
        assertEquals("8012345678", text(again, R.id.editText_account2));
    }

    /** Back asks first: cancel keeps the page, OK reports the cancel; the SP's timeout shows the timeout dialog. */
    @Test
    public void exitDialogAndSpTimeout() throws Exception {
        PayActivity pay = open(true);
        // Back does not leave at once; it first shows the cancel-pay dialog.
        back(pay);
        assertEquals(pay.getString(R.string.pay_cancel_pay), dialogTitle());
        dialogButton(R.id.tv_cancel);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(pay.isFinishing());
        // Cancelling the dialog reports nothing to the listener.
        assertTrue(calls.isEmpty());
        // the 6 s timeout counts from the page's opening, so some of it has passed in real time
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds after this point the timeout dialog is still not shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Four more seconds takes the page past its 6 s timeout, so the timeout dialog's title is
        // now shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(pay.getString(R.string.pay_time_out), dialogTitle());
        // Back works the same while the timeout dialog is up: the cancel-pay dialog replaces it.
        back(pay);
        assertEquals(pay.getString(R.string.pay_cancel_pay), dialogTitle());
        dialogButton(R.id.tv_sure);
        // OK on the cancel dialog reports exactly one failure, with status -1 and the pay-cancel
        // text.
        assertEquals("[fail -1 " + pay.getString(R.string.zepay_pay_cancel) + "]", calls.toString());
        assertTrue(pay.isFinishing());
    }

    /** A config sync that can't reach the server shows the network dialog; OK reports the failure. */
    @Test
    public void failedSyncShowsNetworkDialog() throws Exception {
        PayActivity pay = open(true);
        failSync(pay);
        // After the failed sync the country row is hidden and Pay is disabled.
        assertEquals(View.GONE, shown(pay, R.id.textView_country));
        assertFalse(pay.findViewById(R.id.button_pay).isEnabled());
        dialogButton(R.id.tv_sure);
        // Confirming the network dialog reports status 1 with the network-error text and ends the
        // page.
        assertEquals("[fail 1 " + pay.getString(R.string.zepay_net_error) + "]", calls.toString());
        assertTrue(pay.isFinishing());
    }

    /** Without a preset country the picker switches the page to Kenya; its SP refuses NGN -> result page. */
    @Test
    public void countryPickerSwitchesCountryAndRefusedOrderOpensResultPage() throws Exception {
        // Opening without a preset country shows the arrow that opens the picker.
        PayActivity pay = open(false);
        assertEquals(View.VISIBLE, shown(pay, R.id.imageView_country_more));
        ListView menu = countryMenu(pay);
        assertEquals(2, menu.getAdapter().getCount());
        // The menu lists two countries; position 1 is Kenya.
        menu.performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals("Kenya", text(pay, R.id.textView_country));
        SpInfoAdapter sps = (SpInfoAdapter) ((ListView) pay.findViewById(R.id.list_sp)).getAdapter();
        // Kenya has a single SP, 2001, with a 9-digit number and the +254 prefix.
        assertEquals(1, sps.getCount());
        assertEquals(2001, sps.getItemAt(0).getSpId());
        assertEquals("9 digits", hint(pay, R.id.editText_account2));
        assertEquals("+254", text(pay, R.id.tv_country_number));
        int orders = server.orderCount();
        type(pay, R.id.editText_account2, "712345678");
        pay.findViewById(R.id.button_pay).performClick();
        // The order request carries the NGN currency from startPay, which Kenya's SP refuses, so
        // onPayFail is recorded with status 103.
        waitFor(() -> called("fail"), 10000);
        assertTrue(calls.toString(), called("fail 103 "));
        // A refused order leaves the server's order count unchanged.
        assertEquals(orders, server.orderCount());
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        // The result page receives the server's refusal text in its result extra.
        assertEquals("unsupported currency", next.getStringExtra("result"));
        assertTrue(pay.isFinishing());
    }

    /** From Kenya's single SP (list off) the picker's Nigeria turns the list of its two SPs on. */
    @Test
    public void pickerFromSingleSpCountryEnablesTheList() throws Exception {
        initSdk();
        // Starting in Kenya gives one SP, and the page disables the list then.
        assertTrue(ZePay.startPay(host, 100, "cp-1", "KE", "KES"));
        ZePayManager.getInstance().setSelectedCountry(null);
        PayActivity pay = follow(host, PayActivity.class);
        ListView list = pay.findViewById(R.id.list_sp);
        assertFalse(list.isEnabled());
        // Position 0 of the country menu is Nigeria.
        countryMenu(pay).performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("Nigeria", text(pay, R.id.textView_country));
        // The same ListView object gets the two Nigerian SPs and is enabled again.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.isEnabled());
    }

    /** No country config: the page reports the failure and ends without its layout. */
    @Test
    public void payPageWithoutCountryConfigFails() throws Exception {
        // The page is built from a bare intent, with neither initSdk nor startPay, so no country
        // config exists.
        PayActivity pay = page(PayActivity.class, new Intent(host, PayActivity.class));
        shadowOf(getMainLooper()).idle();
        // Status 1 and the start-pay message about the country code are reported exactly once.
        assertEquals("[fail 1 start pay: Because you chose the currency, please choose the right country code]", calls.toString());
        assertTrue(pay.isFinishing());
    }

    /** Back on the network dialog, pressed and released, reports the failure once on both pay pages. */
    @Test
    public void networkDialogBackReportsOnce() throws Exception {
        // The first pass of the loop runs on PayActivity and the second on the fee page
        // PayActivityW.
        Activity pay = open(true);
        for (int page = 0; page < 2; page++) {
            failSync(pay);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Both the down and the up event of Back reach the dialog; the check that calls holds
            // one entry shows the failure is reported once, not once per event.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(getMainLooper()).idle();
            assertEquals("[fail 1 " + pay.getString(R.string.zepay_net_error) + "]", calls.toString());
            assertTrue(pay.isFinishing());
            // Clearing calls and the click time lets the next pass start from an empty record.
            calls.clear();
            setStatic(ZePay.class, "lastClickTime", 0L);
            assertTrue(ZePay.startPayAddFee(host, 100, 5, "cp-f", "NG", "NGN"));
            // On the last pass this also builds one more fee page that no assertion reads;
            // destroyPages closes it.
            pay = follow(host, PayActivityW.class);
        }
    }

    /** The fee page shows amount + 2% fee + psAmount; Pay without network toasts and sends nothing. */
    @Test
    public void feePayShowsTotalAndNeedsNetwork() throws Exception {
        initSdk();
        // freshSdk resets only PayActivity's click time, so the fee page's is zeroed here.
        setStatic(PayActivityW.class, "lastClickTime", 0L);
        // Amount 100, psAmount 5: a 2% fee of 2.00 gives 100 + 2 + 5 = 107.00 as the total shown.
        assertTrue(ZePay.startPayAddFee(host, 100, 5, "cp-f", "NG", "NGN"));
        PayActivityW pay = follow(host, PayActivityW.class);
        assertEquals("107.00", text(pay, R.id.textView_amount));
        assertTrue(text(pay, R.id.textView_charge_tip), text(pay, R.id.textView_charge_tip).contains("2.00NGN"));
        assertEquals("Nigeria", text(pay, R.id.textView_country));
        ConnectivityManager cm = (ConnectivityManager) pay.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        int orders = server.orderCount();
        type(pay, R.id.editText_account, "me@example.com");
        type(pay, R.id.editText_account2, "8012345678");
        // A null active network makes the device look offline: Pay shows the check-network toast,
        // sends no order and reports nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        pay.findViewById(R.id.button_pay).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(pay.getString(R.string.pay_check_network), ShadowToast.getTextOfLatestToast());
        assertEquals(orders, server.orderCount());
        assertTrue(calls.isEmpty());
        shadowOf(cm).setActiveNetworkInfo(network);
        pay.findViewById(R.id.button_pay).performClick();
        waitFor(() -> called("start 102"), 10000);
        // The order cache keeps the total as a double's string, 107.0, not the two-decimal text
        // shown on the page.
        assertEquals("107.0", ZePayManager.getInstance().getCacheEntry(server.lastOrderId()).get("amt"));
    }
}
