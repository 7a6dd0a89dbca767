// Stand-in for the player SDK's com.tencent.liteav.base.Log: the one helper its fetcher calls.
package com.tencent.liteav.base;

public class Log {
    public static String getStackTraceString(Throwable throwable) {
        return android.util.Log.getStackTraceString(throwable);
    }
}
