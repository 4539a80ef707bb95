/*
 * Stand-in for the maker's library "ToastUtil" (com.transsion.core.utils), written for
 * this project. It does the work with Android's own APIs (android.widget.Toast).
 */
package com.transsion.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.transsion.core.CoreUtil;

public final class ToastUtil {

    private ToastUtil() {
    }

    public static void showToast(int resId) {
        Context context = CoreUtil.getContext();
        if (context != null) {
            show(context.getText(resId), Toast.LENGTH_SHORT);
        }
    }

    public static void showToast(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(int resId) {
        Context context = CoreUtil.getContext();
        if (context != null) {
            show(context.getText(resId), Toast.LENGTH_LONG);
        }
    }

    public static void showLongToast(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(final CharSequence text, final int duration) {
        final Context context = CoreUtil.getContext();
        if (context == null || text == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
