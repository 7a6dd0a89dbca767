/*
 * Licence gate. authenticate clears the shared flag, builds a query URL carrying key and package,
 * and checks it on a background daemon thread, which is the only place that can set the flag to
 * true. isAuthorized just reads the volatile flag, so a caller on any thread sees the latest
 * result.
 */
package com.tencent.qcloud.tuiplayer.core.impl;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * 鉴权实现：向传入的 licence 地址查询（带 key 和包名），只有服务端应答一份属于该 key 和包名的 licence 才算已授权。
 * The answer must be HTTP 200 with {"code":0,"data":{"key":..., "package":...}} naming the key and
 * package asked. The query runs on its own thread; until it has answered, and after any other
 * answer, refusal or network failure, isAuthorized() is false, so the gated calls return 100100.
 */
public class AuthImpl {
    private static final String TAG = "TUIPlayerAuth";
    /**
     * Volatile because the checking thread writes it while callers read it from other threads.
     * Each call to authenticate starts by setting it to false.
     */
    private static volatile boolean sAuthorized = false;

    public static void authenticate(Context context, final String url, final String key) {
        // Cleared before the empty-argument return, so an empty url or key leaves the flag false
        // instead of keeping an earlier success.
        sAuthorized = false;
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            TUIPlayerLog.e(TAG, "license url or key is empty");
            return;
        }
        final String packageName = context.getPackageName();
        final String query = Uri.parse(url).buildUpon()
                .appendQueryParameter("key", key)
                .appendQueryParameter("package", packageName).build().toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(query).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The \A delimiter makes next() return the whole body as one token. An
                        // empty body throws, and the catch below then leaves the flag false.
                        JSONObject reply = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8")
                                .useDelimiter("\\A").next());
                        JSONObject license = reply.optJSONObject("data");
                        // All four checks must hold. A missing code reads as -1, and a missing key
                        // or package reads as an empty string from optString, which cannot equal
                        // the non-empty key or the package name.
                        sAuthorized = reply.optInt("code", -1) == 0 && license != null
                                && key.equals(license.optString("key"))
                                && packageName.equals(license.optString("package"));
                    }
                    TUIPlayerLog.w(TAG, "license server answered " + code + ", authorized:" + sAuthorized);
                } catch (Exception e) {
                    TUIPlayerLog.e(TAG, "license check failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, TAG);
        // Daemon, so a pending check does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean isAuthorized() {
        return sAuthorized;
    }
}
