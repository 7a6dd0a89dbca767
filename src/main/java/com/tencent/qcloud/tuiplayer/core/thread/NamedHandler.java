/*
 * Wraps a Handler around a new HandlerThread's Looper, so posted work runs serially on that named
 * thread.
 */
package com.tencent.qcloud.tuiplayer.core.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 自定义线程Handler
 */
public class NamedHandler extends Handler {
    public NamedHandler(HandlerThread thread) {
        super(thread.getLooper());
    }

    public static NamedHandler create(String threadName) {
        HandlerThread handlerThread = new HandlerThread(threadName);
        // The thread must be started first, or getLooper returns null.
        handlerThread.start();
        return new NamedHandler(handlerThread);
    }
}
