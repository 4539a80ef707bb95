package com.transsion.zepay.utils;

import android.app.Activity;

import com.transsion.zepay.R;

/**
 * The pages' night-mode styling.
 */
public class StatusBarUtils {

    /**
     * A dark status bar with light icons, or the light one with dark icons.
     */
    public static void setDarkMode(Activity activity, boolean dark) {
        DialogFactory.setLightStatusBar(activity.getWindow(), !dark);
        DialogFactory.setStatusBarColor(activity, dark ? R.color.text_black : R.color.pay_white);
    }

    public static void applyDarkBackground(Activity activity) {
        activity.getWindow().getDecorView().setBackgroundColor(activity.getResources().getColor(R.color.text_black));
    }
}
