/*
 * Stand-in for the maker's library "CoreUtil" (com.transsion.core), written for this
 * project. It does the work with Android's own APIs: it keeps the application context
 * and the debug / forced-logging flags.
 */
package com.transsion.core;

import android.content.Context;

public final class CoreUtil {

    private static Context sContext;
    private static boolean sDebug;
    private static boolean sLogForceOpen;

    private CoreUtil() {
    }

    /** Keeps the application context of the given context. */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setLogForceOpen(boolean forceOpen) {
        sLogForceOpen = forceOpen;
    }
}
