/*
 * Keeps one shared loader that answers from an in-memory cache keyed by URL. On a cache miss it
 * downloads on one of two worker threads and posts the bitmap back through a main-looper Handler.
 * The view's tag records the URL it wants most recently; the posted step checks that tag, so a
 * stale download never overwrites a newer request on the same view.
 */
package com.transsion.zepay.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches an image off the main thread, decodes it and sets it on the ImageView on the main
 * thread, keeping it for the next call with the same URL.
 */
public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * Worker threads write to the cache and the main thread reads it, hence the concurrent map.
     */
    private final Map<String, Bitmap> cache = new ConcurrentHashMap<>();
    /**
     * At most two downloads run at once; further loads wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void load(final ImageView view, final String url) {
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The tag is set on the cache-hit path too, so an older download still in flight sees a
        // different tag and leaves the view alone.
        view.setTag(url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                // A failed fetch is not cached and leaves the view as it is, so the next load of
                // that URL tries again.
                if (bitmap == null) {
                    return;
                }
                cache.put(url, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled view may show another URL by now.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 30 seconds each for connecting and for reading.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            // Any status other than 200 gives null, which load treats like a failed download.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream is = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, which takes the same null
                // path in load.
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            ZePayLogger.logger.e("image " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                // Disconnects on every path, including errors and non-200 answers.
                connection.disconnect();
            }
        }
    }
}
