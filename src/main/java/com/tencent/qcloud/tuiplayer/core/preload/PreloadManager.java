/*
 * Fronts a PreloadQueue with the NamedHandler thread. Start, stop, cancel and pause requests are
 * posted there and run in post order. The concurrency, media type and observer registry setters
 * call the queue directly on the caller's thread. The instance registers itself with the playlist
 * on construction, and destroy drops queued work before scheduling a full stop.
 */
package com.tencent.qcloud.tuiplayer.core.preload;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tencent.qcloud.tuiplayer.core.api.PlayerBridge;
import com.tencent.qcloud.tuiplayer.core.api.anno.TUIMediaTypeParam;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.observer.PlayerObserverRegistry;
import com.tencent.qcloud.tuiplayer.core.thread.NamedHandler;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;
import com.tencent.rtmp.downloader.TXVodPreloadManager;

public class PreloadManager implements ModelChangeListener {
    private final PlayerBridge  playerBridge;
    private final NamedHandler  handler;
    private final PreloadQueue  processor;

    public PreloadManager(Context context, NamedHandler  handler, PreloadTaskList playlist,
            @NonNull PlayerBridge playerBridge, PlayerConfigManager configManager) {
        this.handler = handler;
        this.playerBridge = playerBridge;
        playlist.addListener(this);
        // Starts with a concurrency of 3, which setPreloadCount can change.
        processor = new PreloadQueue(3, TXVodPreloadManager.getInstance(context.getApplicationContext()), configManager, playlist);
    }

    // 从当前播放下标开启预加载任务
    public void preloadCurrent() {
        postTask(new Runnable() {
            @Override
            public void run() {
                // The playing index is read when the task runs, not when preloadCurrent was
                // called.
                processor.startAllPreload(playerBridge.getCurrentPlayingIndex());
            }
        });
    }

    // 释放所有预加载
    public void stopAllPreload() {
        postTask(new Runnable() {
            @Override
            public void run() {
                TUIPlayerLog.v("TUIPreloadCore", "stopAllPreload");
                processor.stop();
            }
        });
    }

    public void setPreloadCount(int preloadCount) {
        // Negative counts clamp to 0: for example, -2 becomes 0 while 5 passes through unchanged.
        preloadCount = preloadCount < 0 ? 0 : preloadCount;
        processor.setMaxConcurrency(preloadCount);
    }

    public void setMediaType(@TUIMediaTypeParam int mediaType) {
        processor.setMediaType(mediaType);
    }

    public void stopPreload(String cacheKey) {
        postTask(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, after any tasks posted earlier.
                processor.cancelTask(cacheKey);
            }
        });
    }

    public void pausePreload() {
        postTask(new Runnable() {
            @Override
            public void run() {
                processor.pause();
            }
        });
    }


    public void destroy() {
        TUIPlayerLog.v("TUIPreloadCore", "preload manager destroy");
        // Removing pending work first keeps queued preloads from starting; removing it after
        // posting would also discard the stop.
        handler.removeCallbacksAndMessages(null);
        stopAllPreload();
    }

    @Override
    public void onModelsAdded(PreloadTaskList taskList) {

    }

    @Override
    public void onModelsReset(PreloadTaskList taskList) {

    }

    @Override
    public void onModelsRemoved(PreloadTaskList taskList) {

    }

    @Override
    public void onModelsCleared(PreloadTaskList taskList) {

    }



    private void postTask(Runnable action) {
        handler.post(action);
    }

    public void setObserverRegistry(PlayerObserverRegistry registry) {
        processor.bindPlayer(registry);
    }
}
