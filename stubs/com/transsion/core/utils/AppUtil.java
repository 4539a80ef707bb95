/*
 * Stand-in for the maker's library "AppUtil" (com.transsion.core.utils), written for this
 * project. It does the work with Android's own APIs (PackageManager).
 */
package com.transsion.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.transsion.core.CoreUtil;

public final class AppUtil {

    private AppUtil() {
    }

    /** Package name of CoreUtil's context, or "" before init. */
    public static String getPkgName() {
        Context context = CoreUtil.getContext();
        return context != null ? context.getPackageName() : "";
    }

    /** Version code of this package, or 0 when it cannot be found. */
    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        Context context = CoreUtil.getContext();
        if (context == null) {
            return 0;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info != null ? info.versionCode : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
