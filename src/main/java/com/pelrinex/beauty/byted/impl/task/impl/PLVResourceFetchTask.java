/*
 * Fetches a resource through the resource manager and, on success, copies its unpacked files into
 * the app's external files directory on a background AsyncTask. Control passes from start to
 * asyncGetResource, then to the listener's onResourceSuccess, which creates and starts
 * copyFileTask. Its doInBackground finds the folder that holds a .bundle entry and copies from
 * there. The finish listener receives 0 on success, or -4 for any fetch or copy failure.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.annotation.SuppressLint;
import android.content.Context;

import com.pelrinex.beauty.api.resource.BaseResource;
import com.pelrinex.beauty.api.resource.ResourceManager;
import com.pelrinex.beauty.byted.common.utils.FileUtils;
import com.pelrinex.beauty.byted.impl.task.IPLVAsyncTask;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * 资源获取及拷贝任务
 */
public class PLVResourceFetchTask implements IPLVAsyncTask<Integer> {

    private static final String TAG = PLVResourceFetchTask.class.getSimpleName();
    /**
     * The validate tasks read from assets/resource/... under the external files directory, so
     * these two names must stay in step with their paths.
     */
    private static final String DESTINATION_ROOT_DIR = "assets";
    private static final String DESTINATION_PATH = "resource";

    private BaseResource.ResourceListener asyncGetResourceListener;
    private OnFinishTaskListener<Integer> onFinishTaskListener;
    private WeakReference<Context> contextWeakReference;
    private ResourceManager resourceManager;
    private OnStartTaskListener onStartTaskListener;
    private BaseResource resource;
    /**
     * Kept so that cancel can stop the copy; it stays null until the fetch succeeds.
     */
    private PLVAbsAsyncTask<Object, Void> copyFileTask;

    private void callOnFinishTaskListener(int code) {
        if (onFinishTaskListener != null) {
            onFinishTaskListener.onFinishTask(code);
        }
    }

    public PLVResourceFetchTask(Context context, BaseResource resource) {
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
        this.resourceManager = ResourceManager.getInstance(context.getApplicationContext());
        this.resource = resource;
    }

    @Override
    public void cancel() {
        // Cancels whichever stages exist: the copy once it has been created, and the resource
        // fetch itself.
        if (copyFileTask != null) {
            copyFileTask.cancel();
        }
        if (resource != null) {
            resource.cancel();
        }
    }

    @Override
    public void setOnFinishTaskListener(OnFinishTaskListener<Integer> onFinishTaskListener) {
        this.onFinishTaskListener = onFinishTaskListener;
    }

    @Override
    public void setOnStartTaskListener(OnStartTaskListener onStartTaskListener) {
        this.onStartTaskListener = onStartTaskListener;
    }

    @Override
    public void start() {
        // A null resource counts as nothing to fetch. It reports 0 at once, without calling the
        // start listener.
        if (resource == null) {
            callOnFinishTaskListener(0);
            return;
        }
        if (onStartTaskListener != null) {
            onStartTaskListener.onStartTask();
        }
        this.asyncGetResourceListener = new BaseResource.ResourceListener() {

            // Breadth-first search, so the shallowest .bundle entry wins, and entries at the same
            // depth follow listFiles order, which is not defined. For example, a root /x/u that
            // holds /x/u/p/A.bundle returns /x/u/p.
            private String findResourceRootPath(String searchRootPath) {
                // 采用广度优先遍历查找
                ArrayDeque<File> fileQueue = new ArrayDeque<>();
                fileQueue.add(new File(searchRootPath));
                while (!fileQueue.isEmpty()) {
                    File currentFile = fileQueue.poll();
                    // A missing root, or an entry that vanished after listing, is skipped; if no
                    // .bundle entry turns up, the original path is returned.
                    if (!currentFile.exists()) {
                        continue;
                    }
                    // 找到后缀名为.bundle的文件，则确定该文件的父目录就是最后的路径
                    if (currentFile.getName().endsWith(".bundle")) {
                        // The root itself is tested too, so a root named foo.bundle yields its own
                        // parent directory.
                        return currentFile.getParentFile().getAbsolutePath();
                    }
                    // 将子文件加入队列继续查找
                    if (currentFile.isDirectory()) {
                        File[] childFiles = currentFile.listFiles();
                        if (childFiles == null) {
                            continue;
                        }
                        fileQueue.addAll(Arrays.asList(childFiles));
                    }
                }
                // 若找不到后缀名为.bundle的文件，则用原路径
                return searchRootPath;
            }

            @Override
            public void onResourceStart(BaseResource resource) {
            }

            @Override
            public void onResourceProgressChanged(BaseResource resource, float progress) {
            }

            @Override
            public void onResourceFail(BaseResource resource, int errorCode, String errorMsg) {
                // The manager's errorCode and errorMsg are dropped, so every fetch failure becomes
                // -4.
                callOnFinishTaskListener(-4);
            }

            @Override
            @SuppressLint("StaticFieldLeak")
            public void onResourceSuccess(BaseResource resource, final BaseResource.ResourceResult result) {
                copyFileTask = new PLVAbsAsyncTask<Object, Void>() {
                    @Override
                    public Integer doInBackground(Object... params) {
                        // The outer finish listener is called from inside doInBackground, on the
                        // worker thread, not from onPostExecute. copyFileTask has no finish
                        // listener of its own.
                        if (contextWeakReference == null || contextWeakReference.get() == null) {
                            callOnFinishTaskListener(-4);
                            return -4;
                        }
                        File destination = contextWeakReference.get().getExternalFilesDir(DESTINATION_ROOT_DIR);
                        if (result.path == null) {
                            callOnFinishTaskListener(-4);
                            return -4;
                        }
                        // getExternalFilesDir can return null when storage is unavailable.
                        // getAbsolutePath then throws inside this try, and the catch turns that
                        // into -4, as it does any copy error.
                        try {
                            String resourcePath = result.path;
                            // 找到正确的解压包根路径，该路径由.bundle文件所在的父文件夹，若找不到则使用原路径
                            String findRootPath = findResourceRootPath(resourcePath);
                            // 覆盖复制
                            FileUtils.copyFilesWithReplace(new File(findRootPath), DESTINATION_PATH,
                                    destination.getAbsolutePath());
                        } catch (Exception e) {
                            callOnFinishTaskListener(-4);
                            return -4;
                        }
                        callOnFinishTaskListener(0);
                        return 0;
                    }
                };
                copyFileTask.start();
            }
        };
        resourceManager.asyncGetResource(resource, asyncGetResourceListener);
    }

    @Override
    public boolean isSuccess(Integer result) {
        // Only exactly 0 counts as success, so -4 stops a chain.
        return result != null && result == 0;
    }
}
