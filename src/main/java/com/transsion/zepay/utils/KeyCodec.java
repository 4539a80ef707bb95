package com.transsion.zepay.utils;

import android.util.Base64;

/**
 * Turns a key string of ZpConfig's key table (Base64) into the raw key bytes for PayCipher.
 */
public class KeyCodec {

    public static byte[] decode(String key) {
        return Base64.decode(key, Base64.NO_WRAP);
    }
}
