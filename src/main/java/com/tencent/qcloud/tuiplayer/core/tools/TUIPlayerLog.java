package com.tencent.qcloud.tuiplayer.core.tools;

import com.tencent.liteav.base.util.LiteavLog;

/**
 * Kit log: verbose lines only while sEnableLog is set (TUIPlayerCore.init sets it from the config);
 * warnings and errors always. The three-argument form prefixes the sub-tag.
 */
public class TUIPlayerLog {
    public static boolean sEnableLog = false;

    public static void v(String tag, String msg) {
        if (sEnableLog) {
            LiteavLog.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnableLog) {
            LiteavLog.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        LiteavLog.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        LiteavLog.e(tag, msg);
    }

    public static void v(String tag, String subTag, String msg) {
        v(tag, "[" + subTag + "]" + msg);
    }

    public static void w(String tag, String subTag, String msg) {
        w(tag, "[" + subTag + "]" + msg);
    }

    public static void e(String tag, String subTag, String msg) {
        e(tag, "[" + subTag + "]" + msg);
    }
}
