// Stand-in for the player module's (Tencent LiteAV SuperPlayer) IntentUtils: starts an activity
// and ignores an intent that no activity answers.
package com.tencent.liteav.demo.superplayer.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class IntentUtils {
    public static void safeStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
