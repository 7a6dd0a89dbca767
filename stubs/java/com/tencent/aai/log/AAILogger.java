// Stand-in for the Tencent Cloud speech recognition (AAI) SDK: its logger, written to the Android log.
package com.tencent.aai.log;

import android.util.Log;

public class AAILogger {

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
