/*
 * Stand-in for the maker's library "AthenaAnalytics" (com.transsion.ga), written for this
 * project. A plain stand-in of an analytics service using Android's own APIs: it records
 * its settings and logs them with android.util.Log; it sends nothing.
 */
package com.transsion.ga;

import android.content.Context;
import android.util.Log;

public final class AthenaAnalytics {

    private static final String TAG = "AthenaAnalytics";

    private static volatile boolean sInited;
    private static volatile boolean sTest;

    private AthenaAnalytics() {
    }

    public static void init(Context context, String appName, int appId, boolean debug) {
        sInited = true;
        Log.d(TAG, "init appName=" + appName + ", appId=" + appId + ", debug=" + debug);
    }

    /** True once init has run. */
    public static boolean isTidEnable(int tid) {
        return sInited;
    }

    public static void setTest(boolean test) {
        sTest = test;
        Log.d(TAG, "setTest " + test);
    }
}
