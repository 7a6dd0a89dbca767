package com.solbemex.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands the app's own files (camera output, cropped photos) to other apps: a content Uri from this
 * provider on Android 7 and later, where file Uris may not leave the app, a file Uri before.
 */
public class FileProvider7 extends FileProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider7";
    }

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, getAuthority(context), file);
        }
        return Uri.fromFile(file);
    }
}
