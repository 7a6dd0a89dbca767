/*
 * Sends the user to the system settings screen for this app's notifications, choosing the screen
 * by Android version.
 */
package com.solbemex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class DevicUtils {

    /**
     * Opens this app's notification settings (the app details page before Android 8), where the user
     * can allow notifications.
     */
    public static void openNotifyPermission(Activity activity) {
        Intent intent;
        // Android 8 (API 26) added a per-app notification screen, which takes the package as an
        // extra rather than as a package Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        // If no activity can handle the intent, the exception is logged and nothing else happens.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
