/*
 * Holds static helpers the pages share. The loading dialogs are kept in a WeakHashMap keyed by
 * activity, so createLoadingDialog and release together ensure an activity has at most one tracked
 * dialog. formatAmount and digest are pure functions of their input. The window helpers adjust the
 * status bar, and setStatusBarColor first makes the window draw the bar's background so that the
 * color can show.
 */
package com.transsion.zepay.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.transsion.zepay.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The loading dialog, the amount format, the protocol's body digest and the window styling of
 * the pages.
 */
public class DialogFactory {

    /**
     * The map is weakly keyed, so a dropped activity does not stay reachable through its dialog
     * entry. Every access synchronizes on the map, because WeakHashMap is not thread-safe.
     */
    private static final Map<Activity, Dialog> loadingDialogs = new WeakHashMap<>();

    public static Dialog createLoadingDialog(Activity activity) {
        // Uses the pay_doing_init string as the default text.
        return createLoadingDialog(activity, activity.getString(R.string.pay_doing_init));
    }

    /**
     * A dialog with a progress view and the text; release(activity) dismisses it.
     */
    public static Dialog createLoadingDialog(Activity activity, String text) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(activity.getResources().getColor(R.color.pay_white));
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px on every side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(activity.getResources().getColor(R.color.pay_black));
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);

        Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(layout);
        // A touch outside the dialog does not close it, but cancelable is left unchanged, so the
        // back key still can.
        dialog.setCanceledOnTouchOutside(false);
        synchronized (loadingDialogs) {
            // Dismisses and drops any earlier dialog of the same activity before the new one is
            // stored. Both steps run under one lock so another thread cannot slip in between; the
            // nested synchronized block in release re-enters the same lock.
            release(activity);
            loadingDialogs.put(activity, dialog);
        }
        return dialog;
    }

    public static void release(Activity activity) {
        synchronized (loadingDialogs) {
            Dialog dialog = loadingDialogs.remove(activity);
            // The entry is removed even when its dialog is not showing, so a later release does
            // nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public static String formatAmount(double amount) {
        // Locale.ENGLISH fixes the separators to comma and dot whatever the device locale; 1234.5
        // gives "1,234.50". A new DecimalFormat is made on each call because instances are not
        // thread-safe. The default HALF_EVEN rounding turns 0.125 into "0.12".
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(amount);
    }

    /**
     * Lower-case hex SHA-256 of the bytes (none counts as empty), for the Encrypt-Digest header.
     */
    public static String digest(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data == null ? new byte[0] : data);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Writes two hex digits per byte, so -1 becomes "ff"; the 32-byte hash gives 64
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path means a broken runtime rather
            // than bad input.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the window draw the status bar's background, so setStatusBarColor shows.
     */
    public static void setWindowStyle(Window window, boolean drawsStatusBar) {
        if (drawsStatusBar) {
            // With the translucent-status flag set, the system ignores the window's status bar
            // color, so it is cleared first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        setWindowStyle(activity.getWindow(), true);
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    /**
     * Dark status bar icons for a light status bar, or light icons when false.
     */
    public static void setLightStatusBar(Window window, boolean light) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older devices keep their
        // current icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = window.getDecorView();
        // Reads the current flags and changes only the light-status-bar bit, so the other system
        // UI flags survive.
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
