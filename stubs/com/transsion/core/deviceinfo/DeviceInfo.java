/*
 * Stand-in for the maker's library "DeviceInfo" (com.transsion.core.deviceinfo), written
 * for this project. It does the work with Android's own APIs (TelephonyManager).
 */
package com.transsion.core.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** The SIM operator (MCC+MNC) of CoreUtil's context, or "" when unavailable. */
    public static String getSimOperator() {
        Context context = CoreUtil.getContext();
        if (context == null) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            String operator = tm.getSimOperator();
            return operator != null ? operator : "";
        } catch (RuntimeException e) {
            return "";
        }
    }
}
