/*
 * Builds the list of supported filters from the package folders under
 * assets/resource/FilterResource.bundle/Filter in the external files directory. It then hands that
 * list to the filter option handler singleton, all on a background AsyncTask.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelrinex.beauty.byted.impl.options.PLVBytedFilterOption;
import com.pelrinex.beauty.byted.impl.options.PLVBytedFilterOptionHandler;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PLVValidateFilterOptionTask extends PLVAbsAsyncTask<Object, Void> {

    private static final String TAG = PLVValidateFilterOptionTask.class.getSimpleName();
    private static final String DESTINATION_ROOT_DIR = "assets";
    private static final String DESTINATION_PATH = "resource/FilterResource.bundle/Filter";

    private final WeakReference<Context> contextWeakReference;

    public PLVValidateFilterOptionTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    private void validateFilterOption(@NonNull Context context) {
        File destination = context.getExternalFilesDir(DESTINATION_ROOT_DIR);
        File filterPath = new File(destination, DESTINATION_PATH);
        // If the folder is missing or cannot be listed, the handler's current list is left as it
        // is rather than cleared.
        if (!filterPath.exists() || !filterPath.isDirectory()) {
            return;
        }
        File[] filters = filterPath.listFiles();
        if (filters == null) {
            return;
        }
        // The extra slot is for the no-effect entry, which always comes first. The rest follow
        // listFiles order, which is not defined.
        List<PLVBytedFilterOption> supportFilterList = new ArrayList<>(filters.length + 1);
        supportFilterList.add(PLVBytedFilterOption.NO_EFFECT_OPTION);
        for (File filterPackage : filters) {
            String filterName = filterPackage.getName();
            PLVBytedFilterOption option = PLVBytedFilterOption.get(filterName);
            // Folder names with no matching option are skipped, so the list may hold only the
            // no-effect entry.
            if (option != null) {
                option.initByKey(filterName);
                supportFilterList.add(option);
            }
        }
        PLVBytedFilterOptionHandler.getInstance().setSupportFilterList(supportFilterList);
    }

    @Override
    public Integer doInBackground(Object... params) {
        Context context = contextWeakReference.get();
        if (context == null) {
            // Returns -6 when the context is gone, but isSuccess accepts any result, so a chain
            // still moves on.
            return -6;
        }
        validateFilterOption(context);
        return 0;
    }

    @Override
    public boolean isSuccess(Integer result) {
        return true;
    }
}
