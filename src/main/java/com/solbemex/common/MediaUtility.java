/*
 * Turns a Uri into a file path. A file Uri gives its own path, a content Uri is queried for the
 * media DATA column, and any other scheme gives null.
 */
package com.solbemex.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaUtility {

    /**
     * The file path behind a file or media content Uri, or null when the provider names none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path, including the return inside the
        // block.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider without a DATA column makes getColumnIndex return -1, which gives
                // null.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            // A failing query is logged and falls through to the null return.
            e.printStackTrace();
        }
        return null;
    }
}
