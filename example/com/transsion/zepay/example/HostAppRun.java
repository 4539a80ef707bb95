/*
 * Drives HostActivity under Robolectric as a scripted run. It starts StubPayServer, launches the
 * activity with sample extras, waits for init and taps a pay button, then fills in and submits the
 * first page the SDK opens. Each new page is found by taking the next started intent from the
 * current activity and building that activity, so the run follows the chain one page at a time. It
 * stops at a page that shows textView_result or when nothing new starts. idle() is the run's only
 * clock: it drains the main looper and sleeps briefly so background threads can post back.
 */
package com.transsion.zepay.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.zepay.R;
import com.transsion.zepay.activity.SpInfoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zp.stub.StubPayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's hands for the README example: starts the stand-in server, opens HostActivity under
 * Robolectric, taps a pay button, fills the pay page with the sample (system properties) and
 * follows the SDK's pages, printing each page reached. Not a test: run it with -Dtest=HostAppRun.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppRun {

    /**
     * Reads a -D system property or returns the default, so -Damount=250 gives "250" and no flag
     * gives "100".
     */
    private static String sample(String key, String value) {
        return System.getProperty(key, value);
    }

    @Test
    public void run() throws Exception {
        // The server must be running before setup(), because HostActivity.onCreate calls init,
        // which sends the config request.
        StubPayServer.startForSdk();
        // The current time in the order id gives each run a fresh cpOrderId.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra("amount", Double.parseDouble(sample("amount", "100")))
                .putExtra("order", "order-" + System.currentTimeMillis())
                .putExtra("country", sample("country", "NG"))
                .putExtra("currency", sample("currency", "NGN"));
        HostActivity host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        // Waits for at most 500 idle rounds, about ten seconds of sleeping plus looper work, and
        // carries on even if init never answered.
        for (int i = 0; i < 500 && host.initResult == null; i++) {
            idle();
        }
        // The first child of the content view is HostActivity's vertical layout; child 0 is
        // startPay and child 1 is startPayAddFee, which -Dflow=fee selects.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt("fee".equals(sample("flow", "pay")) ? 1 : 0).performClick();

        // Allows up to 10 seconds for the pay page; without one, the run ends after next() prints
        // where it stayed.
        Activity page = next(host, 10);
        if (page == null) {
            return;
        }
        ListView sps = (ListView) page.findViewById(R.id.list_sp);
        SpInfoAdapter adapter = (SpInfoAdapter) sps.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  SP " + i + ": " + adapter.getItemAt(i).getName());
        }
        System.out.println("  amount shown: " + ((TextView) page.findViewById(R.id.textView_amount)).getText());
        int sp = Integer.parseInt(sample("sp", "1"));
        // The same index serves as the view, the position and the id; with the default of 1, the
        // second SP row is selected.
        sps.performItemClick(sps.getChildAt(sp), sp, sp);
        ((EditText) page.findViewById(R.id.editText_account)).setText(sample("email", "user@example.com"));
        ((EditText) page.findViewById(R.id.editText_account2)).setText(sample("phone", "8012345678"));
        System.out.println("tap Pay with SP " + adapter.getItemAt(sp).getName());
        page.findViewById(R.id.button_pay).performClick();
        // One idle lets the click's posted work run before any toast is checked, such as a
        // validation message.
        idle();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Follows page after page, allowing each up to 20 seconds. The loop ends at the result
        // page, or when a page starts nothing and next returns null.
        while ((page = next(page, 20)) != null) {
            if (page.findViewById(R.id.textView_result) != null) {
                System.out.println("  result: " + ((TextView) page.findViewById(R.id.textView_result)).getText()
                        + ", " + ((TextView) page.findViewById(R.id.textView_tip)).getText());
                break;
            }
        }
    }

    /**
     * Drains the main looper's pending tasks, then sleeps 20 ms so network and timer threads can
     * post their callbacks for the next drain.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** The page the given one starts within the time, shown; null when it starts none. */
    private static Activity next(Activity from, int seconds) throws Exception {
        // Polls until the deadline, for example 10 seconds gives now + 10000 ms, idling between
        // checks. getNextStartedActivity consumes the intent, so the same page is not returned
        // twice. The class is loaded by name and taken through setup(), which runs create, start
        // and resume, before it is returned.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("page reached: " + type.getSimpleName() + " " + intent.getExtras());
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        System.out.println("stays on " + from.getClass().getSimpleName());
        return null;
    }
}
