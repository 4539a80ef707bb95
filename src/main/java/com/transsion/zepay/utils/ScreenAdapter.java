/*
 * Rescales an app's DisplayMetrics so that layouts sized for a design width or height fill the
 * real screen. init() takes one static snapshot of the original width, height, density,
 * densityDpi, scaledDensity and xdpi, and registers a callback that refreshes the saved
 * scaledDensity when the font scale changes. adapt() writes values derived from that snapshot into
 * a given context's metrics, either the density trio or xdpi, and restoreMetrics and applyMetrics
 * copy the snapshot back. init() must run before adapt(), because the scale methods read the
 * snapshot without a null check.
 */
package com.transsion.zepay.utils;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

/**
 * 屏幕适配工具类
 */
public final class ScreenAdapter {

    /**
     * Only the first init() fills this snapshot, and afterwards only scaledDensity is refreshed.
     * Every computation scales from these original values rather than from already-adapted ones.
     */
    private static DisplayParams metrics;

    /**
     * 维护系统的DisplayMetrics属性
     *
     * @param application 应用程序Context。
     */
    public static void init(@NonNull final Application application) {
        DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();

        // A repeated init() keeps the old snapshot but still registers one more callback.
        if (metrics == null) {
            metrics = new DisplayParams();

            metrics.setWidthPixels(displayMetrics.widthPixels);
            metrics.setHeightPixels(displayMetrics.heightPixels);
            metrics.setDensity(displayMetrics.density);
            metrics.setDensityDpi(displayMetrics.densityDpi);
            metrics.setScaledDensity(displayMetrics.scaledDensity);
            metrics.setXdpi(displayMetrics.xdpi);
        }

        // Application.registerComponentCallbacks exists from API 14 on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    if (newConfig != null && newConfig.fontScale > 0) {
                        // Reads the live scaledDensity so that restores and later scaling follow
                        // the user's current font-size setting.
                        metrics.setScaledDensity(application.getResources().getDisplayMetrics().scaledDensity);
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }
    }

    /**
     * 以设计图的尺寸为依据，按宽度缩放density。
     * 参考{@link ScreenAdapter#adapt} 方法注释
     *
     * @param context       application or activity context.
     * @param designSize    以设计图尺寸为依据。
     */
    public static void adaptDesign(@NonNull final Context context, final float designSize) {
        // Scales density by width. For example, a 360 design on a 1080-pixel-wide screen gives
        // density 3.0.
        adapt(context, designSize, 0, 0);
    }

    /**
     * 要根据设计的尺寸单位，自行换算。例如：以360x480px为依据，则传入360；
     * 以360x640dp为依据，也传入360。
     *
     * @param context     Application context或Activity context。均支持。
     * @param designSize  以设计图尺寸为依据，不能为0。
     * @param orientation 屏幕方向适配。0：以宽度缩放；1：以高度缩放；其他值按宽度缩放。
     * @param targetValue 适配目标。0：缩放density；1：缩放xdpi。
     */
    public static void adapt(@NonNull final Context context,
                             final float designSize,
                             int orientation,
                             int targetValue) {
        if (designSize == 0) {
            throw new UnsupportedOperationException("The designSize cannot be equal to 0");
        }
        // A targetValue other than 0 or 1 changes nothing.
        if (targetValue == 0) {
            scaleDensity(context, designSize, orientation);
        } else if (targetValue == 1) {
            scaleXdpi(context, designSize, orientation);
        }
    }


    /**
     * 重置displayMetrics到应用被初始的状态，即初始化进程时的状态。
     *
     * @param context Application context或Activity context。均支持。
     */
    public static void applyMetrics(@NonNull final Context context) {
        // Restores the density trio and xdpi together by calling the single-target restore once
        // for each.
        restoreMetrics(context, 0);
        restoreMetrics(context, 1);
    }

    /**
     * 重置displayMetrics到应用被初始的状态，即初始化进程时的状态。
     *
     * @param context     Application context或Activity context。均支持。
     * @param targetValue 适配目标标识，0：density，1：xdpi
     * @see #applyMetrics
     */
    public static void restoreMetrics(@NonNull final Context context, int targetValue) {
        // Before init() there is no snapshot, so the call returns without touching the metrics.
        if (metrics == null) {
            return;
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        if (targetValue == 0) {
            if (displayMetrics.density != metrics.getDensity()) {
                displayMetrics.density = metrics.getDensity();
            }
            if (displayMetrics.densityDpi != metrics.getDensityDpi()) {
                // The snapshot keeps densityDpi as a float, so it is cast back to the int field.
                displayMetrics.densityDpi = (int) metrics.getDensityDpi();
            }
            if (displayMetrics.scaledDensity != metrics.getScaledDensity()) {
                displayMetrics.scaledDensity = metrics.getScaledDensity();
            }
        } else if (targetValue == 1) {
            if (displayMetrics.xdpi != metrics.getXdpi()) {
                displayMetrics.xdpi = metrics.getXdpi();
            }
        }
    }

    /**
     * @see #adapt(Context, float, int, int)
     */
    private static void scaleDensity(@NonNull final Context context,
                                     final float designSize,
                                     int orientation) {
        float targetDensity; // 转换结果
        if (orientation == 0) {
            // The screen size divided by the design size gives pixels per design unit. For
            // example, 1080 / 360 gives density 3.0. Orientation values other than 0 and 1 fall
            // back to width.
            targetDensity = metrics.getWidthPixels() * 1.0f / designSize;
        } else if (orientation == 1) {
            targetDensity = metrics.getHeightPixels() * 1.0f / designSize;
        } else {
            targetDensity = metrics.getWidthPixels() * 1.0f / designSize;
        }

        // 160 dpi is the platform baseline for density 1.0, so 3.0 becomes 480. Fractions are
        // truncated, so 2.7 becomes 432.
        int targetDensityDpi = (int) (160 * targetDensity);
        // Keeps the user's font scale as the ratio of scaledDensity to density. For an original
        // density of 2.75 and scaledDensity of 3.025, the ratio is 1.1, so 3.0 becomes 3.3.
        float targetScaledDensity = targetDensity * (metrics.getScaledDensity() / metrics.getDensity());

        // Only this context's metrics are changed. Any other context must be passed in its own
        // call.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        displayMetrics.density = targetDensity;
        displayMetrics.scaledDensity = targetScaledDensity;
        displayMetrics.densityDpi = targetDensityDpi;
    }

    private static void scaleXdpi(@NonNull final Context context,
                                  final float designSize,
                                  int orientation) {
        float targetXdpi; // 转换结果
        if (orientation == 0) {
            // The platform converts pt units as value × xdpi / 72. With a 1080-pixel width and a
            // 360 design, xdpi becomes 216, so one design pt maps to 3 pixels.
            targetXdpi = metrics.getWidthPixels() * 72f / designSize;
        } else if (orientation == 1) {
            targetXdpi = metrics.getHeightPixels() * 72f / designSize;
        } else {
            targetXdpi = metrics.getWidthPixels() * 72f / designSize;
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        displayMetrics.xdpi = targetXdpi;
    }

    /**
     * A plain holder for the snapshot. densityDpi is kept as a float even though the platform
     * field is an int.
     */
    public static class DisplayParams {
        private int widthPixels;
        private int heightPixels;
        private float density;
        private float densityDpi;
        private float scaledDensity;
        private float xdpi;

        public int getWidthPixels() {
            return widthPixels;
        }

        public void setWidthPixels(int widthPixels) {
            this.widthPixels = widthPixels;
        }

        public int getHeightPixels() {
            return heightPixels;
        }

        public void setHeightPixels(int heightPixels) {
            this.heightPixels = heightPixels;
        }

        public float getDensity() {
            return density;
        }

        public void setDensity(float density) {
            this.density = density;
        }

        public float getDensityDpi() {
            return densityDpi;
        }

        public void setDensityDpi(float densityDpi) {
            this.densityDpi = densityDpi;
        }

        public float getScaledDensity() {
            return scaledDensity;
        }

        public void setScaledDensity(float scaledDensity) {
            this.scaledDensity = scaledDensity;
        }

        public float getXdpi() {
            return xdpi;
        }

        public void setXdpi(float xdpi) {
            this.xdpi = xdpi;
        }
    }
}
