/*
 * Checks on the calling thread whether write-external-storage permission is granted, and reports
 * the outcome synchronously. The finish listener gets 0 when the permission is granted, or -2 when
 * it is denied or the context is gone.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelrinex.beauty.byted.impl.task.IPLVAsyncTask;

import java.lang.ref.WeakReference;

/**
 * 校验写外部存储权限
 */
public class PLVCheckWritePermissionTask implements IPLVAsyncTask<Integer> {

    private static final String TAG = PLVCheckWritePermissionTask.class.getSimpleName();

    private OnStartTaskListener onStartTaskListener;
    /**
     * The application context is held weakly, so this task does not keep it alive.
     */
    private WeakReference<Context> contextWeakReference;

    private OnFinishTaskListener<Integer> onFinishTaskListener;

    private void callOnFinishTaskListener(int code) {
        if (onFinishTaskListener != null) {
            onFinishTaskListener.onFinishTask(code);
        }
    }

    public PLVCheckWritePermissionTask(Context context) {
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    public void setOnFinishTaskListener(OnFinishTaskListener<Integer> onFinishTaskListener) {
        this.onFinishTaskListener = onFinishTaskListener;
    }

    @Override
    public void setOnStartTaskListener(OnStartTaskListener onStartTaskListener) {
        this.onStartTaskListener = onStartTaskListener;
    }

    /**
     * There is nothing to cancel, because start does all its work and calls the finish listener
     * before it returns.
     */
    @Override
    public void cancel() {

    }

    @Override
    public void start() {
        // In a chain, the finish listener called below starts the next task inside this same call.
        if (onStartTaskListener != null) {
            onStartTaskListener.onStartTask();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // sdk版本低于api23，无需运行时权限
            callOnFinishTaskListener(0);
            return;
        }
        // Below API 23 the context is never read. From API 23 on, a cleared reference gives -2,
        // the same code as a denied permission, so callers cannot tell the two cases apart.
        Context context = contextWeakReference.get();
        if (context == null) {
            callOnFinishTaskListener(-2);
            return;
        }
        boolean allPermissionReady = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!allPermissionReady) {
            callOnFinishTaskListener(-2);
        } else {
            callOnFinishTaskListener(0);
        }
    }

    @Override
    public boolean isSuccess(Integer result) {
        // Only exactly 0 counts as success; -2 or null stops a chain.
        return result != null && result == 0;
    }
}
