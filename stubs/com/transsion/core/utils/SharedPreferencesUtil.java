/*
 * Stand-in for the maker's library "SharedPreferencesUtil" (com.transsion.core.utils),
 * written for this project. It does the work with Android's own APIs (SharedPreferences).
 */
package com.transsion.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.CoreUtil;

import java.util.HashMap;
import java.util.Map;

public final class SharedPreferencesUtil {

    private static final Map<String, SharedPreferencesUtil> INSTANCES =
            new HashMap<String, SharedPreferencesUtil>();

    private final String name;

    private SharedPreferencesUtil(String name) {
        this.name = name;
    }

    /** One instance per file name. */
    public static synchronized SharedPreferencesUtil getInstance(String name) {
        SharedPreferencesUtil util = INSTANCES.get(name);
        if (util == null) {
            util = new SharedPreferencesUtil(name);
            INSTANCES.put(name, util);
        }
        return util;
    }

    /** The stored string, or "" when absent. */
    public String getString(String key) {
        String value = prefs().getString(key, "");
        return value != null ? value : "";
    }

    /** Stores the string (written asynchronously with apply()). */
    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    // Looked up on each call so the file follows the context CoreUtil currently holds.
    private SharedPreferences prefs() {
        Context context = CoreUtil.getContext();
        if (context == null) {
            throw new IllegalStateException("CoreUtil.init(Context) has not been called");
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
