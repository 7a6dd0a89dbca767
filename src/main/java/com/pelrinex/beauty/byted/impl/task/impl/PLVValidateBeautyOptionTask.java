/*
 * Switches on the beauty options whose keys appear in the per-node config files of the copied
 * ComposeMakeup resources, on a background AsyncTask. For each option still disabled, it reads the
 * JSON array in assets/resource/ComposeMakeup.bundle/ComposeMakeup/<node>/.config_file under the
 * external files directory. It then enables every option of that node whose key is listed. Options
 * are only ever switched on here, never off.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrinex.beauty.byted.common.utils.FileUtils;
import com.pelrinex.beauty.byted.impl.options.PLVBytedBeautyOption;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class PLVValidateBeautyOptionTask extends PLVAbsAsyncTask<Object, Void> {

    private static final String TAG = PLVValidateBeautyOptionTask.class.getSimpleName();
    private static final String DESTINATION_ROOT_DIR = "assets";
    private static final String DESTINATION_PATH = "resource/ComposeMakeup.bundle/ComposeMakeup/";

    private final WeakReference<Context> contextWeakReference;

    public PLVValidateBeautyOptionTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    @Nullable
    private Set<String> readSupportKeyFromNode(@NonNull Context context, String node) {
        File destination = context.getExternalFilesDir(DESTINATION_ROOT_DIR);
        File currentNodeConfigFile = new File(destination, DESTINATION_PATH + node + "/.config_file");
        if (!currentNodeConfigFile.exists() || currentNodeConfigFile.isDirectory() || !currentNodeConfigFile.canRead()) {
            return null;
        }
        String content = FileUtils.loadStringFromFile(currentNodeConfigFile);
        if (content == null) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(content);
            int length = jsonArray.length();
            // Duplicate keys in the array collapse into one set entry.
            Set<String> keySet = new HashSet<>(length);
            for (int i = 0; i < length; i++) {
                keySet.add(jsonArray.optString(i));
            }
            return keySet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setOptionEnable(String node, Set<String> supportKeySet) {
        if (node == null || supportKeySet == null) {
            return;
        }
        // Handles every option of the node at once. For example, with node N holding keys a and b
        // and a file of ["a"], a is enabled and b stays disabled; because b is still disabled,
        // validateBeautyOption reads N's file again for it.
        for (PLVBytedBeautyOption value : PLVBytedBeautyOption.values()) {
            if (!node.equals(value.getNode())) {
                continue;
            }
            if (supportKeySet.contains(value.getKey())) {
                value.setEnable(true);
            }
        }
    }

    private void validateBeautyOption(@NonNull Context context) {
        for (PLVBytedBeautyOption value : PLVBytedBeautyOption.values()) {
            // Skipping enabled options avoids rereading a node whose options an earlier pass has
            // already switched on.
            if (value.isEnable()) {
                continue;
            }
            String node = value.getNode();
            Set<String> supportKeySet = readSupportKeyFromNode(context, node);
            setOptionEnable(node, supportKeySet);
        }
    }

    @Override
    public Integer doInBackground(Object... params) {
        Context context = contextWeakReference.get();
        if (context == null) {
            // Returns -5 when the context is gone, but isSuccess accepts any result, so a chain
            // continues either way.
            return -5;
        }
        validateBeautyOption(context);
        return 0;
    }

    @Override
    public boolean isSuccess(Integer result) {
        return true;
    }
}
