package com.pelrinex.beauty.byted.impl.task;

/**
 * 异步任务接口
 * @param <Result> 执行结果，回调给 {@link #setOnFinishTaskListener(OnFinishTaskListener)} 的监听键
 */
public interface IPLVAsyncTask<Result> {
    /**
     * 取消该任务
     */
    void cancel();

    /**
     * 校验执行结果判断任务是否成功
     */
    boolean isSuccess(Result result);

    /**
     * 设置任务完成后的回调
     * @param onFinishTaskListener 任务完成后的回调
     */
    void setOnFinishTaskListener(OnFinishTaskListener<Result> onFinishTaskListener);

    /**
     * 设置任务开始后的回调
     * @param onStartTaskListener 任务开始后的回调
     */
    void setOnStartTaskListener(OnStartTaskListener onStartTaskListener);

    /**
     * 开始任务执行
     */
    void start();

    /**
     * 任务结束的监听
     * @param <Result> 回调的结果类型
     */
    interface OnFinishTaskListener<Result> {
        /**
         * Called once when the task ends. The chain passes the result to this same task's
         * isSuccess to decide whether the next task starts.
         */
        void onFinishTask(Result result);
    }

    /**
     * 任务开始的监听
     */
    interface OnStartTaskListener {
        /**
         * Called when the task begins running, before its work starts.
         */
        void onStartTask();
    }
}
