/*
 * Encrypts and decrypts byte layouts that mirror each other: encrypt prepends its fresh IV, and
 * decrypt reads the IV back from the same first 12 bytes. A key made for one instance can decrypt
 * anything the same key encrypted.
 */
package com.transsion.zepay.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM over the request and response bodies: a random 12-byte IV, then the ciphertext with
 * its tag. A wrong key or a changed byte fails the tag check and decrypt throws.
 */
public class PayCipher {

    private static final int IV_LENGTH = 12;
    private final SecretKeySpec key;

    public PayCipher(byte[] key) {
        // AES needs a 16-, 24- or 32-byte key; any other length fails later in cipher.init, which
        // is rethrown as IllegalStateException.
        this.key = new SecretKeySpec(key, "AES");
    }

    public byte[] encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for every call, because reusing an IV with the same key breaks
            // GCM.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits, so the output is 12 + text bytes + 16; "abc" encrypts to 31
            // bytes.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // Only the bytes after the IV are decrypted; the tag check happens here, and a failure
            // surfaces as IllegalStateException.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
