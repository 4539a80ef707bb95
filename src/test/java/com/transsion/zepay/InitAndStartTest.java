/*
 * Robolectric tests of SDK start-up and payment entry. ZePay.init and ZePayManager.init report
 * through a recording country callback, and startPay is checked for the page it opens, its
 * failures and its repeat-click guard. The tests rely on SdkTestBase's host activity, test server
 * and recorded listener calls.
 */
package com.transsion.zepay;

import android.app.Dialog;
import android.widget.TextView;

import com.transsion.athenacust.AthenaCust;
import com.transsion.zepay.activity.PayActivity;
import com.transsion.zepay.utils.ZePayManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import zp.ZpConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class InitAndStartTest extends SdkTestBase {

    /**
     * Callback outputs in arrival order: a country string on success or "fail <code>" on failure.
     */
    private final List<String> results = new ArrayList<>();

    private ICountryCB cb() {
        return new ICountryCB() {
            @Override
            public void onResult(String countries) {
                results.add(countries);
            }

            @Override
            public void onFail(int errorCode) {
                results.add("fail " + errorCode);
            }
        };
    }

    /**
     * Points init at a chosen server through the "zepay.server" property, which
     * ZpConfig.getServerUrl reads first. It waits up to 10 s for the first callback and restores
     * the previous value in finally.
     */
    private String managerInit(String serverUrl) throws Exception {
        results.clear();
        String old = System.getProperty("zepay.server");
        System.setProperty("zepay.server", serverUrl);
        try {
            ZePayManager.getInstance().init(cb());
            waitFor(() -> !results.isEmpty(), 10000);
        } finally {
            System.setProperty("zepay.server", old);
        }
        return results.get(0);
    }

    /**
     * Clears the last click time so startPay's 2 s repeat-click guard does not drop this call.
     */
    private boolean pay(double amount, String country, String currency) throws Exception {
        setStatic(ZePay.class, "lastClickTime", 0L);
        return ZePay.startPay(host, amount, "cp-9", country, currency);
    }

    // init: countries and stored config; a second init while one runs gets -5 at once
    @Test
    public void initStoresConfigAndRefusesSecondInit() throws Exception {
        ZePay.init(host, APP_KEY, CP_ID, true, cb());
        // The second init starts while the first is still running, so its -5 is recorded before
        // this call returns.
        ZePay.init(host, APP_KEY, CP_ID, true, cb());
        assertEquals("[fail -5]", results.toString());
        waitFor(() -> results.size() == 2, 10000);
        assertEquals("NG,KE", results.get(1));
        assertEquals("Kenya", ZePayManager.getInstance().getConfigStore().getPayChannel("KE").getCountryName());
    }

    // init: a refused appKey fails with -4 only after three attempts 3 s apart
    @Test
    public void refusedAppKeyRetriesThreeTimes() throws Exception {
        AthenaCust.submitted().clear();
        long start = System.currentTimeMillis();
        ZePay.init(host, "bad-key", CP_ID, true, cb());
        waitFor(() -> !results.isEmpty(), 15000);
        assertEquals("[fail -4]", results.toString());
        // Three attempts 3 s apart span two gaps, hence the 6000 ms lower bound.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        int attempts = 0;
        // Iterates the event list under its own lock, so the count does not overlap events being
        // added.
        synchronized (AthenaCust.submitted()) {
            for (AthenaCust.Event e : AthenaCust.submitted()) {
                if ("zp_null_init_ep".equals(e.event) && e.params.getInt("res_init") == -4) {
                    attempts++;
                }
            }
        }
        assertEquals(3, attempts);
    }

    // init -1/-2 clear loading; startPay then inits again behind a loading dialog and opens the page
    @Test
    public void failedInitIsRetriedByStartPay() throws Exception {
        initSdk();
        int port;
        // Closing a socket bound to port 0 leaves a free local port with nothing listening, so the
        // connection is refused and init reports -1. The "/nothing" path reaches the server but
        // returns no config, giving -2.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals("fail -1", managerInit("https://127.0.0.1:" + port));
        assertEquals("fail -2", managerInit(server.getBaseUrl() + "/nothing"));
        // startPay refuses calls while init runs (see startPayErrors), so neither failure may
        // leave loading set.
        assertFalse(ZePayManager.getInstance().isLoading());
        assertTrue(pay(50, "NG", "NGN"));
        // startPay returns true before the page exists. The loading dialog stays up until the
        // repeated init ends and the activity starts.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, 10000);
        assertFalse(loading.isShowing());
        assertEquals(50.0, follow(host, PayActivity.class).getIntent().getDoubleExtra("amount", 0), 0);
        assertTrue(calls.toString(), calls.isEmpty());
    }

    // listener: gets the failure of startPay without init; nothing after removal
    @Test
    public void listenerGetsFailuresUntilRemoved() throws Exception {
        assertFalse(pay(10, "NG", "NGN"));
        waitFor(() -> called("fail 1 no init appkey and cpid"), 5000);
        ZePay.removeListener(recorder);
        calls.clear();
        assertFalse(pay(10, "NG", "NGN"));
        // Draining the main looper runs any posted callback, so an empty list shows the removed
        // listener got nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(calls.toString(), calls.isEmpty());
    }

    // startPay: the page for country/amount/currency; a second call within 2 s is dropped
    @Test
    public void startPayOpensPageAndDropsDoubleClick() throws Exception {
        initSdk();
        assertTrue(ZePay.startPay(host, 1234.5, "cp-1", "KE", "KES"));
        // Made within 2 s of the first call, this one still returns true but starts nothing. Only
        // cp-1's page is queued, and no activity follows it.
        assertTrue(ZePay.startPay(host, 1, "cp-2", "NG", "NGN"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(calls.toString(), calls.isEmpty());
        assertEquals("cp-1", shadowOf(host).peekNextStartedActivity().getStringExtra("cp_order_id"));
        PayActivity page = follow(host, PayActivity.class);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("Kenya", ((TextView) page.findViewById(R.id.textView_country)).getText().toString());
        // The amount is shown with grouping and two decimals: 1234.5 becomes "1,234.50".
        assertEquals("1,234.50", ((TextView) page.findViewById(R.id.textView_amount)).getText().toString());
        assertEquals(1234.5, page.getIntent().getDoubleExtra("amount", 0), 0);
        assertEquals("KES", ZePayManager.getInstance().getCurrency());
    }

    // startPay errors: while initing, unsupported country, empty country, empty currency
    @Test
    public void startPayErrors() throws Exception {
        ZePay.init(host, APP_KEY, CP_ID, true, cb());
        assertFalse(pay(10, "NG", "NGN"));
        waitFor(() -> called("fail 1 wait for initing"), 5000);
        waitFor(() -> !results.isEmpty(), 10000);
        assertFalse(pay(10, "FR", "EUR"));
        assertFalse(pay(10, "", "NGN"));
        // The three failures in order: the init wait at 0, FR at 1, and the empty country with a
        // currency at 2.
        waitFor(() -> calls.size() == 3, 5000);
        assertEquals("fail 1 unsupported country", calls.get(1));
        assertEquals("fail 1 start pay: Because you chose the currency, please choose the right country code", calls.get(2));
        try {
            // An empty currency is thrown as IllegalArgumentException rather than reported to the
            // listener.
            pay(10, "NG", "");
            fail("no exception");
        } catch (IllegalArgumentException expected) {
        }
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    // setTest switches the server URL when no zepay.server property is set
    @Test
    public void setTestSwitchesServer() {
        // clearProperty returns the old value for the finally block. With the property cleared,
        // getServerUrl chooses by the test flag.
        String old = System.clearProperty("zepay.server");
        try {
            ZePay.setTest(true);
            assertTrue(ZpConfig.test);
            assertEquals("https://test.pay.example/txn", ZpConfig.getServerUrl());
            ZePay.setTest(false);
            assertEquals("https://pay.example/txn", ZpConfig.getServerUrl());
        } finally {
            System.setProperty("zepay.server", old);
        }
    }
}
