package com.tencent.qcloud.tuiplayer.core.preload;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.qcloud.tuiplayer.core.api.anno.TUIMediaTypeParam;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIFileVideoInfo;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.observer.PlayerObserverRegistry;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;
import com.tencent.rtmp.downloader.TXVodPreloadManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages preloading of video tasks, including task scheduling and concurrency control.
 */
public class PreloadQueue implements PreloadCallback, Runnable {
    /**
     * Every PreloadCallback event is posted to this thread, so model updates and outer callbacks
     * run one at a time and in arrival order.
     */
    private final Handler handler;

    /**
     * Runs the Runnables from PreloadTask.createPreloadTask. Its core size follows
     * progressiveCondition.getPreloadCount() in run().
     */
    private final ThreadPoolExecutor workerPool;
    private final ProgressiveCondition progressiveCondition;
    private final PreloadPlayerObserver observer;
    private PreloadCallback callback;
    private final PreloadProducer producer;
    private final PreloadDataProcessor scheduler;
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    /**
     * Read by the producer thread, so it is volatile. stop() clears it to end the producer loop.
     */
    private volatile boolean running = false;
    /**
     * Starts true, so a producer that starts before startAllPreload waits in its paused loop.
     */
    private volatile boolean paused = true;
    /**
     * Only runs the PreloadProducer. After stop() shuts it down, startAllPreload builds a new one.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Constructs a PreloadQueue with the given parameters.
     *
     * @param maxConcurrency Maximum number of concurrent preload tasks.
     * @param preloadManager Preload manager instance.
     * @param configManager  Player config manager, which resolves each item's resolution.
     * @param playlist       The items to preload.
     */
    public PreloadQueue(int maxConcurrency,
                        TXVodPreloadManager preloadManager,
                        PlayerConfigManager configManager,
                        PreloadTaskList playlist) {
        HandlerThread thread = new HandlerThread("TUIPreloadQueue");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The cast is needed for setCorePoolSize in run(). It holds because
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor.
        workerPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxConcurrency);
        observer = new PreloadPlayerObserver();
        progressiveCondition = new ProgressiveCondition(maxConcurrency);
        // progressiveCondition gets player events through the observer and calls back into run()
        // through its listener.
        observer.addCondition(progressiveCondition);
        progressiveCondition.addListener(this);
        producer = new PreloadProducer();
        scheduler = new PreloadDataProcessor(playlist, preloadManager, configManager, this);
    }

    /**
     * Called when the ProgressiveCondition state changes. Updates the worker pool size based on the
     * number of preloaded videos.
     */
    @Override
    public void run() {
        lock.lock();
        // A negative preload count makes setCorePoolSize throw, and so does one above the maximum
        // pool size (3 at first), which therefore grows with it.
        workerPool.setMaximumPoolSize(Math.max(workerPool.getMaximumPoolSize(), progressiveCondition.getPreloadCount()));
        workerPool.setCorePoolSize(progressiveCondition.getPreloadCount());
        // Wakes the producer so it checks the new count against scheduler.size() again.
        condition.signalAll();
        lock.unlock();
    }

    /**
     * Cancels a preload task by cache key.
     *
     * @param cacheKey The cache key of the video to cancel preloading for.
     */
    public void cancelTask(String cacheKey) {
        scheduler.stopPreload(cacheKey);
    }

    /**
     * Stops the preload queue and shuts down the executor.
     */
    public void stop() {
        // Must be cleared before shutdownNow. The interrupted producer then sees false and leaves
        // its loop instead of waiting again.
        running = false;
        executor.shutdownNow();
    }

    /**
     * Starts the producer and wakes it up to dispatch pending tasks.
     */
    public void startAllPreload(int playIndex) {
        running = true;
        paused = false;
        // Gives the scheduler the playing index and concurrency before the producer is woken.
        scheduler.updatePreload(playIndex, progressiveCondition.getPreloadCount());
        // An executor that has been shut down cannot take new work, so a new one replaces it.
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(2);
        }
        if (!producer.isRunning()) {
            executor.execute(producer);
        }
        lock.lock();
        // Wakes a producer blocked on pause, no data, or a full slot count, so it checks all three
        // again.
        condition.signalAll();
        TUIPlayerLog.w("TUIPreloadCore", "TUIPreloadQueue", "startAllPreload, signal producer");
        lock.unlock();
    }

    public void pause() {
        lock.lock();
        paused = true;
        condition.signalAll();
        lock.unlock();
    }

    /**
     * Passes the media type to the scheduler.
     *
     * @param mediaType Media type (HLS, MP4, etc.) TUIMediaTypeParam
     */
    public void setMediaType(@TUIMediaTypeParam int mediaType) {
        scheduler.setMediaType(mediaType);
    }

    public void setMaxConcurrency(int max) {
        progressiveCondition.updatePreloadCount(max);
    }

    public void bindPlayer(PlayerObserverRegistry player) {
        observer.setPlayer(player);
    }

    @Override
    public void onVideoInfoPicked(
            final PreloadTask task,
            final String fileId,
            final String url,
            final TUIFileVideoInfo videoInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The model gets the video info on the handler thread before the outer callback
                // sees it.
                task.getModel().setFileVideoInfo(videoInfo);
                if (callback != null) {
                    callback.onVideoInfoPicked(task, fileId, url, videoInfo);
                }
            }
        });
    }

    @Override
    public void onError(final PreloadTask task, final int errorCode, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                // Removing the task frees a slot. The signal wakes a producer waiting in the
                // "runningCount is full" loop.
                scheduler.removeTask(task);
                condition.signalAll();
                lock.unlock();
                // Runs after unlock, so outer callbacks never run while the producer lock is held.
                if (callback != null) {
                    callback.onError(task, errorCode, message);
                }
                TUIPlayerLog.e("TUIPreloadCore", "TUIPreloadQueue", "preload error:" + task.getModel().getPlayKey() + ",errorCode:" + errorCode + ",errorMsg:" + message);
            }
        });
    }

    @Override
    public void onTaskDone(PreloadTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                scheduler.removeTask(task);
                condition.signalAll();
                lock.unlock();
                if (callback != null) {
                    callback.onTaskDone(task);
                }
                TUIPlayerLog.v("TUIPreloadCore", "TUIPreloadQueue", "preload done:" + task.getModel().getPlayKey());
            }
        });
    }

    public class PreloadProducer implements Runnable {
        private boolean running = false;

        private void dispatchNext() {
            PreloadTask targetTask = scheduler.pickNext();
            if (targetTask != null) {
                // A cached task completes at once through onComplete. It never takes a worker
                // thread, and its slot is freed through onTaskDone.
                if (targetTask.completeIfCached()) {
                    return;
                }
                workerPool.execute(targetTask.createPreloadTask());
            }
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            running = true;
            while (PreloadQueue.this.running) {
                try {
                    lock.lock();
                    // Each wait is a loop because signalAll wakes the producer for any state
                    // change, and await can wake spuriously.
                    while (!scheduler.hasNext()) {
                        TUIPlayerLog.w("TUIPreloadCore", "TUIPreloadQueue", "PreloadDataProducer preload done, wait new data add in");
                        condition.await();
                    }
                    // Only one task is dispatched per pass. The loop comes back here before each
                    // dispatch.
                    while (scheduler.size() >= progressiveCondition.getPreloadCount()) {
                        TUIPlayerLog.w("TUIPreloadCore", "TUIPreloadQueue", "PreloadDataProducer runningCount is full, wait data consume");
                        condition.await();
                    }
                    while (paused) {
                        TUIPlayerLog.e("TUIPreloadCore", "TUIPreloadQueue", "PreloadDataProducer target pause");
                        condition.await();
                    }
                    dispatchNext();
                    condition.signalAll();
                } catch (InterruptedException e) {
                    TUIPlayerLog.e("TUIPreloadCore", "TUIPreloadQueue", "PreloadDataProducer preload error, and retry next time:" + e);
                } finally {
                    lock.unlock();
                }
            }
            running = false;
        }
    }
}
