/*
 * Stand-in for the maker's library "NetUtil" (com.transsion.core.utils), written for this
 * project. It does the work with Android's own APIs (ConnectivityManager).
 */
package com.transsion.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.transsion.core.CoreUtil;

public final class NetUtil {

    private NetUtil() {
    }

    /** True when the active network of CoreUtil's context is connected. */
    @SuppressWarnings("deprecation")
    public static boolean checkNetworkState() {
        Context context = CoreUtil.getContext();
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
