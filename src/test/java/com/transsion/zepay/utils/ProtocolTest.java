/*
 * Tests the SDK's lower layers against the shared server: SecureRequest posting and response
 * decryption, PayCipher's key check, ScreenAdapter's density scaling, analytics events reaching
 * AthenaCust, CommonDialog's buttons and ImageLoader. The post helpers turn the asynchronous
 * callback into an ok or err string with its code, waiting on the main looper, so each case is one
 * string assertion. Error cases include a missing path, a closed port, a request without keys and
 * a reply whose digest does not match its body.
 */
package com.transsion.zepay.utils;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.transsion.athenacust.AthenaCust;
import com.transsion.zepay.R;
import com.transsion.zepay.SdkTestBase;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.activity.CommonDialog;
import com.transsion.zepay.activity.PayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import zp.ZpConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ProtocolTest extends SdkTestBase {

    private String post(String url) throws Exception {
        // The default request carries appKey and cpId, which the server needs to answer.
        return post(new SecureRequest().setUrl(url).addParam("appKey", APP_KEY).addParam("cpId", CP_ID));
    }

    private String post(SecureRequest request) throws Exception {
        AtomicReference<String> r = new AtomicReference<>();
        // ZePayManager supplies the keys used to handle the encrypted reply.
        request.usePost().setKeyProvider(ZePayManager.getInstance())
                .setCallback(new SecureRequest.ResponseCallback() {
                    public void onSuccess(int code, String data) { r.set("ok " + code + " " + data); }
                    public void onError(int code, String error) { r.set("err " + code + " " + error); }
                }).send();
        // Waits up to 15 s for either callback; the string records whichever came first.
        waitFor(() -> r.get() != null, 15000);
        return r.get();
    }

    private static AthenaCust.Event event(String name) {
        // Locks the submitted list while searching; the first event with the name wins, and a miss
        // lists every event in the error.
        synchronized (AthenaCust.submitted()) {
            for (AthenaCust.Event e : AthenaCust.submitted()) {
                if (e.event.equals(name)) return e;
            }
        }
        throw new AssertionError("no event " + name + " in " + AthenaCust.submitted());
    }

    @Test // good answer decrypted; 404, unreachable port, and a wrong response digest go to onError
    public void secureRequestDecryptsAndReportsErrors() throws Exception {
        String ok = post(server.getBaseUrl() + "/config");
        assertTrue(ok, ok.startsWith("ok 200 "));
        // The prefix ok 200 and a space is 7 characters, so substring(7) leaves the decrypted JSON
        // body.
        JSONObject answer = new JSONObject(ok.substring(7));
        assertEquals(0, answer.getInt("code"));
        assertEquals("NG", answer.getJSONObject("data").getJSONArray("countries").getJSONObject(0).getString("countryCode"));
        String missing = post(server.getBaseUrl() + "/nowhere");
        assertTrue(missing, missing.startsWith("err 404"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String down = post("https://127.0.0.1:" + port + "/config");
        // With no HTTP response at all, onError gets code 0.
        assertTrue(down, down.startsWith("err 0"));
        // Without appKey and cpId the server answers 400.
        String empty = post(new SecureRequest().setUrl(server.getBaseUrl() + "/config"));
        assertTrue(empty, empty.startsWith("err 400"));

        HttpsServer fake = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reuses the shared server's TLS context, read by reflection, so the client's TLS checks
        // accept this second server too.
        fake.setHttpsConfigurator(new HttpsConfigurator((SSLContext) field(field(server, "tls"), "serverContext")));
        fake.createContext("/", ex -> {
            // The request body is read to its end before the reply is written.
            while (ex.getRequestBody().read() >= 0) { }
            // The body is encrypted with key index 2 and headed as such, but the digest header
            // covers one zero byte instead of the payload, so the check fails even with status
            // 200.
            byte[] enc = new PayCipher(KeyCodec.decode(ZpConfig.KEYS[2])).encrypt("{\"code\":0}");
            ex.getResponseHeaders().set("Encrypted", "true");
            ex.getResponseHeaders().set("Encrypt-Index", "2");
            ex.getResponseHeaders().set("Encrypt-Digest", DialogFactory.digest(new byte[1]));
            // The body is a JSON string literal holding the Base64 ciphertext.
            byte[] body = ("\"" + java.util.Base64.getEncoder().encodeToString(enc) + "\"").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        try {
            String bad = post("https://127.0.0.1:" + fake.getAddress().getPort() + "/config");
            assertTrue(bad, bad.startsWith("err 200"));
        } finally {
            // stop(0) shuts the extra server without waiting, even when the assertion failed.
            fake.stop(0);
        }
    }

    @Test // round trip with one key; another key of the table is refused
    public void payCipherRefusesWrongKey() {
        // The e-acute checks that non-ASCII text survives the UTF-8 round trip.
        byte[] enc = new PayCipher(KeyCodec.decode(ZpConfig.KEYS[0])).encrypt("{\"a\":\"\u00e9\"}");
        assertEquals("{\"a\":\"\u00e9\"}", new String(new PayCipher(KeyCodec.decode(ZpConfig.KEYS[0])).decrypt(enc), StandardCharsets.UTF_8));
        try {
            // Another key of the table must make decrypt throw IllegalStateException; a normal
            // return fails the test.
            new PayCipher(KeyCodec.decode(ZpConfig.KEYS[1])).decrypt(enc);
            fail("decrypted with a wrong key");
        } catch (IllegalStateException expected) {
        }
    }

    @Test // density = widthPixels / design, dpi and scaledDensity follow; applyMetrics puts them back
    public void screenAdapterScalesDensityAndRestores() throws Exception {
        // Clearing the cached metrics makes init capture the current display values.
        setStatic(ScreenAdapter.class, "metrics", null);
        DisplayMetrics m = host.getResources().getDisplayMetrics();
        float density = m.density, scaled = m.scaledDensity;
        int dpi = m.densityDpi;
        ScreenAdapter.init(host.getApplication());
        ScreenAdapter.adaptDesign(host, 420f);
        // For example, if widthPixels were 840, target would be 2.0, densityDpi (int)(160 × 2.0) =
        // 320, and scaledDensity would keep its ratio to density.
        float target = m.widthPixels / 420f;
        // If the target matched the current density, the later checks would prove nothing.
        assertTrue(target != density);
        assertEquals(target, m.density, 1e-5f);
        assertEquals((int) (160 * target), m.densityDpi);
        assertEquals(target * scaled / density, m.scaledDensity, 1e-5f);
        // applyMetrics must restore exactly the values captured by init, hence the zero tolerance.
        ScreenAdapter.applyMetrics(host);
        assertEquals(density, m.density, 0f);
        assertEquals(dpi, m.densityDpi);
        assertEquals(scaled, m.scaledDensity, 0f);
    }

    @Test // page view, SP click and config event reach AthenaCust with their tid, kind and values
    public void payPageAnalyticsReachAthena() throws Exception {
        initSdk();
        // Events from initSdk are cleared so event only finds those raised by this page.
        AthenaCust.submitted().clear();
        assertTrue(ZePay.startPay(host, 100, "cp-a", "NG", "NGN"));
        PayActivity pay = follow(host, PayActivity.class);
        AthenaCust.Event pv = event("zp_paymethod_pv");
        assertEquals(10439002, pv.tid);
        assertEquals("pv", pv.kind);
        // A default of -1 makes a missing exit value fail the check instead of reading as 0.
        assertEquals(0, pv.pageParams.getInt("exit", -1));
        assertTrue(pv.params.getLong("start") > 0);
        AthenaCust.Event cfg = event("zp_null_cfg_ep");
        assertEquals(10437006, cfg.tid);
        assertEquals("common", cfg.kind);
        assertEquals("NG", cfg.params.getString("cc"));
        // sp_count 2 matches the two Nigerian SPs the page lists.
        assertEquals(2, cfg.params.getInt("sp_count"));
        ListView list = pay.findViewById(R.id.list_sp);
        // Position 1 is SP 1002; order in the event is the CP order id passed to startPay, cp-a.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AthenaCust.Event cl = event("zp_paymethod_sp_cl");
        assertEquals(10438004, cl.tid);
        assertEquals("click", cl.kind);
        assertEquals(1002L, cl.params.getLong("sp_id"));
        assertEquals("cp-a", cl.params.getString("order"));
    }

    @Test // title and both buttons shown; each button runs its own listener and dismisses; cancelable flag
    public void commonDialogRunsPressedButton() {
        StringBuilder hit = new StringBuilder();
        // First pass: the sure button on a non-cancelable dialog; second pass: the cancel button
        // on a cancelable one, each dialog built anew.
        for (int id : new int[]{R.id.tv_sure, R.id.tv_cancel}) {
            new CommonDialog.CommonDialogBuilder(host).setTitle("Leave?")
                    .setSureButton(v -> hit.append("sure "), "Yes").setCancelButton(v -> hit.append("cancel "), "No")
                    .setCancelable(id == R.id.tv_cancel).create().show();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertEquals("Leave?", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
            assertEquals("Yes", ((TextView) d.findViewById(R.id.tv_sure)).getText().toString());
            assertEquals("No", ((TextView) d.findViewById(R.id.tv_cancel)).getText().toString());
            assertEquals(id == R.id.tv_cancel, shadowOf(d).isCancelable());
            d.findViewById(id).performClick();
            // Each button, after running its listener, must dismiss the dialog.
            assertFalse(d.isShowing());
        }
        // Each pass ran only the listener of the button it clicked, in loop order.
        assertEquals("sure cancel ", hit.toString());
    }

    @Test // the server's 64x32 png lands in the ImageView
    public void imageLoaderSetsBitmap() throws Exception {
        // The view is never attached to a window; the loader sets its drawable asynchronously, so
        // the test waits up to 15 s.
        ImageView view = new ImageView(host);
        ImageLoader.getInstance().load(view, server.getBaseUrl() + "/static/placeholder.png");
        waitFor(() -> view.getDrawable() != null, 15000);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(64, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
    }
}
