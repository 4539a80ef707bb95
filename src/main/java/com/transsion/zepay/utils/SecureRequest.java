/*
 * Sends one encrypted JSON request over HTTPS on a new thread and reports the outcome through a
 * callback. The caller chains setUrl, usePost, headers, params, a callback and a KeyProvider, then
 * calls send(). The params become a JSON object, are encrypted with the key at the provider's
 * current index, and are sent Base64-encoded with digest and key-index headers. A response marked
 * Encrypted is checked against its digest header and decrypted with the key at the index the
 * server names. The callback runs on that background thread.
 */
package com.transsion.zepay.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureRequest {

    private String method;
    private String url;
    /**
     * These headers are added before the fixed encryption headers. addRequestProperty appends
     * values, so a caller header with the same name sits alongside the fixed one rather than
     * replacing it.
     */
    private Map<String, String> headers = new HashMap<>();
    private Map<String, Object> params = new HashMap<>();
    private ResponseCallback callback;
    private KeyProvider keyProvider;

    public SecureRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public SecureRequest usePost() {
        this.method = "POST";
        return this;
    }

    public SecureRequest setCallback(ResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    public SecureRequest setKeyProvider(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
        return this;
    }

    public SecureRequest addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public SecureRequest addParam(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    /**
     * Both overloads share one map, so repeating a key overwrites it. Values are passed to
     * JSONObject.put unchanged.
     */
    public SecureRequest addParam(String key, Object value) {
        this.params.put(key, value);
        return this;
    }

    // Serializes the params to JSON and encrypts them with the given key; null when there are no params
    private <T> byte[] buildBody(Map<String, T> params, String securityKey) {
        if (params == null || params.size() == 0) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, T> entry : params.entrySet()) {
                // A JSONException, for example from a NaN double, ends the loop early, but the
                // partial object built so far is still encrypted and sent.
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The key text is passed through KeyCodec.decode, and the resulting bytes key the
        // PayCipher.
        byte[] keyBytes = KeyCodec.decode(securityKey);

        String postParam = jsonObject.toString();
        ZePayLogger.logger.d("postParam:" + postParam);
        return new PayCipher(keyBytes).encrypt(postParam);
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a KeyProvider the request is dropped after a log line, and the callback
                // is never called.
                if (keyProvider == null) {
                    ZePayLogger.logger.d("请初始化获取秘钥相关方法");
                    return;
                }
                // The index is read once and sent as Encrypt-Index, so the same key index travels
                // with the body it encrypted.
                int secIndex = keyProvider.getCurrentIndex();
                // With no params, data is null, so an empty string is written as the body and the
                // digest header is computed from null.
                byte[] data = buildBody(params, keyProvider.getKey(secIndex));
                HttpsURLConnection connection = null;
                String result = "";
                int code = 0;
                try {
                    URL httpUrl = new URL(url);
                    connection = (HttpsURLConnection) httpUrl.openConnection();

                    if (headers.size() > 0) {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            connection.addRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }

                    // The digest covers the raw encrypted bytes before Base64. The response check
                    // works on the same basis, digesting the decoded bytes.
                    connection.addRequestProperty("Encrypt-Digest", DialogFactory.digest(data));
                    connection.addRequestProperty("Encrypt-Index", "" + secIndex);
                    connection.addRequestProperty("Content-Type", "application/json;charset=utf-8");
                    connection.addRequestProperty("Encrypted", "true");

                    connection.setRequestMethod(method);
                    connection.setReadTimeout(30 * 1000);
                    connection.setConnectTimeout(30 * 1000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    PrintWriter writer = new PrintWriter(connection.getOutputStream());
                    // The body is the ciphertext as single-line Base64 text, even though the
                    // Content-Type header says JSON.
                    writer.write(data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP));
                    // Failures in flush and close are ignored here. Connection errors then surface
                    // from getResponseCode.
                    try {
                        writer.flush();
                    } catch (Exception e) {
                    }
                    try {
                        writer.close();
                    } catch (Exception e) {
                    }

                    code = connection.getResponseCode();
                    BufferedReader bufferedReader;
                    InputStream is;
                    StringBuilder sb = new StringBuilder();
                    // If a non-200 reply has no body, getErrorStream returns null, the reader
                    // construction throws, and the request ends in onError with that exception's
                    // message.
                    if (code != 200) {
                        is = connection.getErrorStream();
                    } else {
                        is = connection.getInputStream();
                    }
                    bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String tmp;

                    // readLine drops line breaks, so a multi-line body is joined without
                    // separators.
                    while ((tmp = bufferedReader.readLine()) != null) {
                        sb.append(tmp);
                    }
                    try {
                        bufferedReader.close();
                    } catch (Exception e) {
                    }
                    try {
                        is.close();
                    } catch (Exception e) {}
                    // Drops the first and last character of the body
                    String jsonStr = sb.toString();
                    // For example, a body of "xyz" in quotes becomes xyz. A body shorter than two
                    // characters throws here and ends in onError.
                    result = jsonStr.substring(1, jsonStr.length() - 1);

                    ZePayLogger.logger.d("url: " + httpUrl);
                    ZePayLogger.logger.d("Status Code: " + code);
                    ZePayLogger.logger.json("返回结果：" + result);
                    // The header value is compared case-insensitively with "true". If the header
                    // is absent, the stripped body is used as is.
                    String encrypt = connection.getHeaderField("Encrypted");
                    boolean digestMatched = true;


                    // Encrypted response: decrypt only when the digest header matches
                    if (!TextUtils.isEmpty(encrypt) && encrypt.equalsIgnoreCase("true")) {
                        // A missing or non-numeric Encrypt-Index makes parseInt throw
                        // NumberFormatException, which ends in onError.
                        int recvIndex = Integer.parseInt(connection.getHeaderField("Encrypt-Index"));
                        String recvDigest = connection.getHeaderField("Encrypt-Digest");
                        byte[] recvBytes = Base64.decode(result, Base64.NO_WRAP);
                        String localDigest = DialogFactory.digest(recvBytes);

                        // On a mismatch, result stays as the Base64 text, and digestMatched sends
                        // it to onError even when the status is 200.
                        if (localDigest.equals(recvDigest)) {
                            byte[] keyBytes = KeyCodec.decode(keyProvider.getKey(recvIndex));
                            PayCipher decryptor = new PayCipher(keyBytes);
                            // new String uses the platform default charset, which is UTF-8 on
                            // Android.
                            result = new String(decryptor.decrypt(recvBytes));
                        } else {
                            digestMatched = false;
                        }

                        ZePayLogger.logger.json("解密数据：" + result);
                    }

                    // Success needs status 200 and, for encrypted replies, a matching digest. An
                    // unencrypted 200 reply succeeds with the stripped body.
                    if (code == 200 && digestMatched) {
                        if (callback != null) {
                            callback.onSuccess(code, result);
                        }
                    } else {
                        ZePayLogger.logger.e("Status Code: " + code + " Response:" + result);
                        if (callback != null) {
                            callback.onError(code, result);
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(code, e.getMessage());
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private static final TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    /**
     * Package-private. getCurrentIndex picks the key for the outgoing body, and getKey resolves
     * both that index and the index named in the response header.
     */
    interface KeyProvider {
        String getKey(int index);

        int getCurrentIndex();
    }

    /**
     * Both methods run on the worker thread. onSuccess gets the decrypted or stripped body, and
     * onError gets the body or the exception message along with the status, which is 0 if none was
     * read.
     */
    public interface ResponseCallback {

        void onSuccess(int code, String data);

        void onError(int code, String error);
    }
}
