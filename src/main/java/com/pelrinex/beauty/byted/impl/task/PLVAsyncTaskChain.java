/*
 * Runs a list of tasks with Integer results one after another. It rewires each task's finish
 * listener to start the next task when the finishing task's isSuccess accepts the result. A
 * rejected result skips the remaining tasks and goes straight to the chain's finish listener,
 * while success of the last task is reported as 0. The builder collects the tasks and the two
 * chain-level listeners, and start must be called to wire and launch the chain.
 */
package com.pelrinex.beauty.byted.impl.task;

import androidx.annotation.Nullable;

import com.pelrinex.beauty.byted.impl.task.IPLVAsyncTask.OnFinishTaskListener;
import com.pelrinex.beauty.byted.impl.task.IPLVAsyncTask.OnStartTaskListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 一连串的异步任务，处理异步任务的回调链
 */
public class PLVAsyncTaskChain {

    private static final String TAG = PLVAsyncTaskChain.class.getSimpleName();

    @Nullable
    private final List<IPLVAsyncTask<Integer>> tasks;
    @Nullable
    private final OnStartTaskListener onStartTaskListener;
    @Nullable
    private final OnFinishTaskListener<Integer> onFinishTaskListener;

    /**
     * 取消任务链中所有的异步任务
     */
    public void cancel() {
        if (tasks != null && !tasks.isEmpty()) {
           for (IPLVAsyncTask<Integer> task : tasks) {
                if (task != null) {
                    task.cancel();
                }
           }
       }
    }

    /**
     * 启动该任务链
     */
    public void start() {
        // A null or empty list starts nothing and calls neither chain listener.
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        IPLVAsyncTask<Integer> firstTask = null;
        IPLVAsyncTask<Integer> lastTask = null;
        for (IPLVAsyncTask<Integer> task : tasks) {
            // Null entries are skipped, so they neither break the chain nor count as the first or
            // last task.
            if (task == null) {
                continue;
            }
            if (firstTask == null) {
                firstTask = task;
            }
            if (lastTask != null) {
                // 将上一个任务和当前任务建立回调链
                final IPLVAsyncTask<Integer> tempLastTask = lastTask;
                // The enhanced-for variable task is effectively final, so each listener captures
                // its own successor. For tasks A, B and C, A's finish starts B and B's finish
                // starts C.
                lastTask.setOnFinishTaskListener(new OnFinishTaskListener<Integer>() {
                    @Override
                    public void onFinishTask(Integer result) {
                        // The predecessor's own isSuccess decides, so each task type keeps its own
                        // success rule.
                        if (tempLastTask.isSuccess(result)) {
                            task.start();
                        } else if (onFinishTaskListener != null){
                            // 不符合预期，直接返回错误码，无需继续执行下个任务
                            onFinishTaskListener.onFinishTask(result);
                        }
                    }
                });
            }
            lastTask = task;
        }
        // This replaces any listener the loop set on the last task. With a single task, that task
        // is both first and last.
        if (lastTask != null) {
            final IPLVAsyncTask<Integer> finalLastTask = lastTask;
            lastTask.setOnFinishTaskListener(new OnFinishTaskListener<Integer>() {
                @Override
                public void onFinishTask(Integer result) {
                    // A rejected last result is forwarded unchanged, which can be null for an
                    // AsyncTask-based task.
                    if (onFinishTaskListener != null) {
                        // 将最后一个任务的结果只要满足预期返回0
                        onFinishTaskListener.onFinishTask(finalLastTask.isSuccess(result) ? 0 : result);
                    }
                }
            });
        }
        if (firstTask != null) {
            // The chain's start listener is tied to the first task only, so it fires once, when
            // that task reports its own start.
            firstTask.setOnStartTaskListener(new OnStartTaskListener() {
                @Override
                public void onStartTask() {
                    if (onStartTaskListener != null) {
                        onStartTaskListener.onStartTask();
                    }
                }
            });
            // Only the first task is started directly; every later task starts through the
            // listeners wired above.
            firstTask.start();
        }
    }

    private PLVAsyncTaskChain(@Nullable List<IPLVAsyncTask<Integer>> tasks, @Nullable OnStartTaskListener onStartTaskListener, @Nullable OnFinishTaskListener<Integer> onFinishTaskListener) {
        this.tasks = tasks;
        this.onStartTaskListener = onStartTaskListener;
        this.onFinishTaskListener = onFinishTaskListener;
    }

    public static class Builder {
        private final List<IPLVAsyncTask<Integer>> tasks = new ArrayList<>();
        private OnStartTaskListener onStartTaskListener;
        private OnFinishTaskListener<Integer> onFinishTaskListener;

        public Builder addTask(IPLVAsyncTask<Integer> task) {
            tasks.add(task);
            return this;
        }

        public Builder addTasks(@Nullable List<? extends IPLVAsyncTask<Integer>> tasks) {
            if (tasks != null) {
                for (IPLVAsyncTask<Integer> task : tasks) {
                    addTask(task);
                }
            }
            return this;
        }

        public PLVAsyncTaskChain build() {
            // The builder's own list is passed to the chain without copying, so tasks added to
            // this builder after build also appear in that chain.
            return new PLVAsyncTaskChain(tasks, onStartTaskListener, onFinishTaskListener);
        }

        public Builder onFinishTask(OnFinishTaskListener<Integer> onFinishTaskListener) {
            this.onFinishTaskListener = onFinishTaskListener;
            return this;
        }

        public Builder onStartTask(OnStartTaskListener onStartTaskListener) {
            this.onStartTaskListener = onStartTaskListener;
            return this;
        }
    }
}
