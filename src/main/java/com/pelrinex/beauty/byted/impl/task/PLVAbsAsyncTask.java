/*
 * Adapts Android's AsyncTask to the task interface so it can sit in a task chain. The start
 * listener fires in onPreExecute, and the finish listener receives doInBackground's Integer in
 * onPostExecute; both run on the main thread.
 */
package com.pelrinex.beauty.byted.impl.task;

import android.os.AsyncTask;

/**
 * 封装 {@link AsyncTask} 方便配置，默认执行结果类型为{@link Integer}
 * @param <Params> 执行任务的参数类型
 * @param <Progress> 更新进度的参数类型
 */
public abstract class PLVAbsAsyncTask<Params, Progress> extends AsyncTask<Params, Progress, Integer> implements IPLVAsyncTask<Integer> {

    private OnStartTaskListener onStartTaskListener;

    private OnFinishTaskListener<Integer> onFinishTaskListener;

    @Override
    public void cancel() {
        // Passing true interrupts the worker thread. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so the finish listener is not called.
        this.cancel(true);
    }

    @Override
    public void onPreExecute() {
        if (onStartTaskListener != null) {
            onStartTaskListener.onStartTask();
        }
        super.onPreExecute();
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
        // An AsyncTask may be executed only once, so checking the status turns a second start into
        // a no-op instead of an exception; a finished task cannot be rerun.
        if (getStatus() == Status.RUNNING || getStatus() == Status.FINISHED) {
            return;
        }
        execute();
    }

    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (onFinishTaskListener != null) {
            onFinishTaskListener.onFinishTask(result);
        }
    }

    @Override
    public boolean isSuccess(Integer result) {
        // Any non-null result counts as success here, so a subclass that returns an error code
        // must override this for a chain to stop on it.
        return result != null;
    }
}
