/*
 * Runs a fixed Runnable under a private lock: execute runs it on every call, while executeOnce
 * runs it only until some execute call has finished.
 */
package com.tencent.qcloud.tuiplayer.core.observer;

import androidx.annotation.NonNull;

public class RunOnce {
    private final Object   lock = new Object(); // 锁
    private boolean        done = false;        // 标记是否执行过
    private final Runnable task;                // 任务

    public RunOnce() {
        this(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void execute() {
        synchronized (lock) {
            task.run();
            // Set only after run returns normally, so a task that throws leaves done false and
            // executeOnce will try again.
            done = true;
        }
    }

    public void executeOnce() {
        synchronized (lock) {
            if (!done) {
                // Calls execute while already holding lock; Java monitors are reentrant, so this
                // does not deadlock.
                execute();
            }
        }
    }

    public RunOnce(@NonNull Runnable task) {
        this.task = task;
    }
}
