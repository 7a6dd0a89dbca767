package com.pelrinex.beauty.byted.impl.task.impl;

import android.content.Context;

import com.pelrinex.beauty.byted.common.utils.FileUtils;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Unpacks the resources bundled in the module's assets (resource.zip, holding resource/*.bundle)
 * into &lt;external files&gt;/assets, replacing files there. Returns 0, or -3 when they cannot be
 * unpacked.
 */
public class UnzipTask extends PLVAbsAsyncTask<Object, Void> {

    private static final String BUNDLED_RESOURCE = "resource.zip";
    private static final String DESTINATION_ROOT_DIR = "assets";

    private final WeakReference<Context> contextWeakReference;

    public UnzipTask(Context context) {
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    public Integer doInBackground(Object... params) {
        final Context context = contextWeakReference.get();
        if (context == null) {
            return -3;
        }
        final File destination = context.getExternalFilesDir(DESTINATION_ROOT_DIR);
        if (destination == null) {
            return -3;
        }
        try (InputStream in = context.getAssets().open(BUNDLED_RESOURCE)) {
            FileUtils.unzip(in, destination);
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
        return 0;
    }

    @Override
    public boolean isSuccess(Integer result) {
        return result != null && result == 0;
    }
}
