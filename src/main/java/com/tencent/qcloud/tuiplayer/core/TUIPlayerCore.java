/*
 * Holds process-wide player setup. Loading the class loads the native library, and init stores the
 * application context, starts license authentication and sets logging from the config.
 */
package com.tencent.qcloud.tuiplayer.core;

import android.content.Context;

import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

/**
 * 播放器core
 */
public class TUIPlayerCore {
    static {
        System.loadLibrary("tctuiplcore");
    }

    public static final String TAG = "TUIPlayerCore";
    private static Context appContext;
    private TUIPlayerCore() {
    }

    public static Context getContext() {
        return appContext;
    }

    public static void init(Context context, TUIPlayerConfig config) {
        // getContext returns null until init has run, and later calls to init overwrite the stored
        // context.
        appContext = context.getApplicationContext();
        LicenseAuth.authenticate(appContext, config.licenseUrl, config.licenseKey);
        TUIPlayerLog.sEnableLog = config.enableLog;
    }

    /**
     * 获取播放内核版本号
     */
    public static String getSDKVersionStr() {
        return "1.3.1";
    }
}
