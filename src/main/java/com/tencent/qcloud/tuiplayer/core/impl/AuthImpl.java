package com.tencent.qcloud.tuiplayer.core.impl;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 鉴权实现：向传入的 licence 地址查询（带 key 和包名），只有服务端应答成功才算已授权。
 * The query runs on its own thread; until it has answered, and after any refusal or network
 * failure, isAuthorized() is false, so the gated calls return 100100.
 */
public class AuthImpl {
    private static final String TAG = "TUIPlayerAuth";
    private static volatile boolean sAuthorized = false;

    public static void authenticate(Context context, final String url, final String key) {
        sAuthorized = false;
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            TUIPlayerLog.e(TAG, "license url or key is empty");
            return;
        }
        final String query = Uri.parse(url).buildUpon()
                .appendQueryParameter("key", key)
                .appendQueryParameter("package", context.getPackageName()).build().toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(query).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int code = connection.getResponseCode();
                    sAuthorized = code == HttpURLConnection.HTTP_OK;
                    TUIPlayerLog.w(TAG, "license server answered " + code + ", authorized:" + sAuthorized);
                } catch (IOException e) {
                    TUIPlayerLog.e(TAG, "license check failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean isAuthorized() {
        return sAuthorized;
    }
}
