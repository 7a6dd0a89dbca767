/*
 * Colours the status bar across Android versions. On Lollipop and later it sets the window's
 * status bar colour directly. On KitKat it adds a coloured view, as tall as the system status bar,
 * to the activity's content container. The one-argument compat leaves Lollipop untouched and gives
 * KitKat a translucent dark shade.
 */
package com.alvilix.common.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class StatusBarCompat {



    /**
     * Sentinel meaning no colour was requested; -1 is also the int for opaque white, so white
     * cannot be requested.
     */
    public static final int NO_COLOR = -1;

    public static final int DEFAULT_SHADE_COLOR = Color.parseColor("#20000000");




    public static void compat(Activity activity) {
        compat(activity, NO_COLOR);
    }




    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void compat(Activity activity, int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (statusColor != NO_COLOR) {
                activity.getWindow().setStatusBarColor(statusColor);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int color = DEFAULT_SHADE_COLOR;
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            if (statusColor != NO_COLOR) {
                color = statusColor;
            }
            View statusBarView = new View(activity);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getStatusBarHeight(activity));
            statusBarView.setBackgroundColor(color);

            contentView.addView(statusBarView, layoutParams);
        }
    }




    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension; the result stays 0 when no such
        // resource id is found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
