/*
 * A shared Robolectric base for the SDK tests: one StubPayServer per JVM in a static field, a
 * fresh host Activity per test, and a recorder listener that turns each SDK callback into a string
 * in calls. freshSdk rewinds the static SDK state through reflection before every test, so nothing
 * carries over from the test before. Pages built through page are kept and closed after the test,
 * and waitFor connects the SDK's worker threads to Robolectric's paused main looper by idling it
 * in a polling loop.
 */
package com.transsion.zepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.transsion.zepay.utils.ZePayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import zp.ZpConfig;
import zp.stub.StubPayServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the SDK as the example host does: the stand-in server, a host Activity, a listener that
 * records every callback. Each test starts from a fresh SDK state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Passed to ZePay.init here, and sent as the appKey and cpId request parameters in
     * ProtocolTest.
     */
    public static final String APP_KEY = "demo-app-key";
    public static final String CP_ID = "demo-cp";

    /**
     * Static and started only when still null, so a single server serves every test class run in
     * the same JVM.
     */
    protected static StubPayServer server;
    protected Activity host;
    /**
     * Controllers of every page built in the test, in build order, so destroyPages can close them.
     */
    private final List<ActivityController<?>> pages = new ArrayList<>();
    /**
     * Synchronized because callbacks can arrive from SDK threads while the test reads the list;
     * iteration still needs the lock, as called takes it.
     */
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each entry is the callback kind, its status and then its message (or json for results);
     * order ids and amounts are dropped, so tests match prefixes such as start 101.
     */
    protected final ZePay.IPayListener recorder = new ZePay.IPayListener() {
        @Override
        public void onStart(int status, String orderId, String msg) {
            calls.add("start " + status + " " + msg);
        }

        @Override
        public void onPayProcess(int status, String orderId, String msg, double amount) {
            calls.add("process " + status + " " + msg);
        }

        @Override
        public void onPayResult(int status, String orderId, String msg, double amount, String json) {
            calls.add("result " + status + " " + json);
        }

        @Override
        public void onPayFail(int status, String orderId, String msg) {
            calls.add("fail " + status + " " + msg);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubPayServer.startForSdk();
        }
    }

    @Before
    public void freshSdk() throws Exception {
        // Static SDK state outlives a test in the same JVM, so both flags, both lastClickTime
        // fields and the ZePayManager INSTANCE are reset; the manager is replaced with a new
        // object through its private no-argument constructor.
        ZePay.toolInit = false;
        ZpConfig.test = false;
        setStatic(ZePay.class, "lastClickTime", 0L);
        setStatic(com.transsion.zepay.activity.PayActivity.class, "lastClickTime", 0L);
        Constructor<ZePayManager> constructor = ZePayManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(ZePayManager.class, "INSTANCE", constructor.newInstance());
        // The host page is built with a null intent and through page, so it is closed after the
        // test as well.
        host = page(Activity.class, null);
        ZePay.addListener(recorder);
    }

    /** The system destroys the pages a test opened, so their timers and threads end with it. */
    @After
    public void destroyPages() {
        for (ActivityController<?> page : pages) {
            page.close();
        }
    }

    /** A page built and shown as the system would, destroyed after the test. */
    protected <T extends Activity> T page(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The controller is recorded before setup, so a page whose setup throws is still closed.
        pages.add(controller);
        // setup takes the activity through creation to resumed, as the system would for a shown
        // page.
        return controller.setup().get();
    }

    /**
     * Sets a static field of any access level; null is the receiver because the field belongs to
     * the class, not an instance.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks only at fields declared on the object's own class, not on its superclasses.
     */
    protected static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the main looper until the condition holds, as the SDK's threads report back. */
    protected static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is wall-clock time; each pass idles the main looper before testing, so work
        // posted by SDK threads has run when the condition is read.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails only after the condition has been tried once more at or past the deadline; a
            // 10000 ms wait allows about 500 passes of 20 ms.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected void initSdk() throws Exception {
        // A one-element array lets the anonymous callback store its answer; null means neither
        // method has run yet.
        final String[] result = new String[1];
        ZePay.init(host, APP_KEY, CP_ID, true, new ICountryCB() {
            @Override
            public void onResult(String countries) {
                result[0] = countries;
            }

            @Override
            public void onFail(int errorCode) {
                result[0] = "fail " + errorCode;
            }
        });
        waitFor(() -> result[0] != null, 10000);
        // onFail's result begins with fail, so this fails the test and shows the error code.
        assertTrue(result[0], !result[0].startsWith("fail"));
    }

    /** The next page the given page started, built and shown as the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> page) {
        // The shadow hands each started intent over only once, so a page can be followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no page started from " + from, intent != null);
        assertTrue("started " + intent.getComponent(), page.getName().equals(intent.getComponent().getClassName()));
        return page(page, intent);
    }

    /**
     * Returns true if any recorded call starts with the prefix; the lock keeps callbacks from
     * adding while the loop iterates.
     */
    protected boolean called(String prefix) {
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
