/*
 * Pre-renders upcoming playlist items into players the pool already holds. Selection runs on the
 * NamedHandler thread, which reads the playing index and playlist and resolves each item's
 * resolution. Each item then hops to the main thread, where its preload is stopped and the pooled
 * player for its cache key gets the file info and prePlay. An item with no pooled player is only
 * logged, and no player is created here; the instance registers itself as a playlist listener when
 * constructed.
 */
package com.tencent.qcloud.tuiplayer.core.preload;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.tencent.qcloud.tuiplayer.core.api.PlayerBridge;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;
import com.tencent.qcloud.tuiplayer.core.pool.PlayerPool;
import com.tencent.qcloud.tuiplayer.core.thread.NamedHandler;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

public class PreRenderManager implements ModelChangeListener {
    private final PlayerBridge           playerBridge;
    private final NamedHandler           handler;
    private final PreloadTaskList        playlist;
    private final PreloadManager         preloadManager;
    private final PlayerConfigManager    configManager;
    private final PlayerPool             playerPool;
    private final Handler                mainHandler  = new Handler(Looper.getMainLooper());
    /**
     * Number of items after the current one that startPreRender handles.
     */
    private int                          preRenderCount = 1;  // 预解码个数

    public PreRenderManager(NamedHandler handler, PlayerPool playerPool, PreloadTaskList playlist,
            @NonNull PlayerBridge playerBridge, PreloadManager preloadManager, PlayerConfigManager configManager) {
        this.playerPool = playerPool;
        this.playerBridge = playerBridge;
        this.handler = handler;
        this.preloadManager = preloadManager;
        this.configManager = configManager;
        this.playlist = playlist;
        this.playlist.addListener(this); // 注册回调，数据列表变化
    }

    public void startPreRender() {
        postTask(new Runnable() {
            @Override
            public void run() {
                int curPlayIndex = playerBridge.getCurrentPlayingIndex();
                int startIndex = curPlayIndex + 1;
                int sliceSize = playlist.getSize();

                // Also rejects a playing index at the last item: with 10 items and index 9,
                // startIndex 10 is out of range.
                if (startIndex < 0 || startIndex >= sliceSize) {
                    TUIPlayerLog.w("TUIPreRenderManager", "startPreRender playIndex out range, denied prePlay:" + startIndex);
                    return;
                }

                // The window is [startIndex, endCount): playing index 3, count 1 and 10 items
                // pre-render only item 4; a count of 3 at index 8 clamps endCount from 12 to 10.
                int endCount = startIndex + preRenderCount;
                if (endCount > sliceSize) {
                    endCount = sliceSize;
                }

                TUIPlayerLog.v("TUIPreRenderManager", "startPreRender，startIndex" + startIndex + ",endCount:" + endCount);
                for (int i = startIndex; i < endCount; i++) {
                    PlaylistItem dataModel = playlist.getModel(i);
                    long resolution = configManager.resolveResolution(dataModel);
                    preRender(dataModel, resolution);
                }
            }
        });
    }

    public void preRenderSource(String cacheKey) {
        postTask(new Runnable() {
            @Override
            public void run() {
                // Looks up the item by cache key on the worker thread, then pre-renders it the
                // same way startPreRender does.
                PlaylistItem dataModel = playlist.findModel(cacheKey);
                long resolution = configManager.resolveResolution(dataModel);
                preRender(dataModel, resolution);
            }
        });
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

    private void preRender(PlaylistItem item, long resolution) {
        // Player calls are posted to the main looper, while model lookup and resolution stay on
        // the worker thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 先取消他可能的预加载任务
                preloadManager.stopPreload(item.getCacheKey());

                // 预解码
                ITUIPlayer itPlayer = playerPool.getPlayer(item.getCacheKey());
                // getPlayer neither creates nor reorders, so the pool must already hold a player
                // under the item's cache key. The stopPreload call above only posts to the preload
                // thread, so the cancel may run after prePlay starts.
                if (itPlayer != null) {
                    TUIPlayerLog.v("TUIPreRenderManager", item.getPlayKey() + " prePlay");
                    // 设置视频信息，放到prePlay前
                    if (item.getFileVideoInfo() != null) {
                        TUIPlayerLog.v("TUIPreRenderManager", item.getPlayKey() + " had videoInfo, set into player");
                        itPlayer.setPreloadFileInfo(item.getFileVideoInfo());
                    }
                    itPlayer.prePlay(item.getSource());
                } else {
                    TUIPlayerLog.w("TUIPreRenderManager", item.getPlayKey() + " no player to prePlay");
                }
            }
        });
    }

    /**
     * Every public entry point goes through here, so selection work runs serially on the one
     * worker thread in post order.
     */
    private void postTask(Runnable action) {
        handler.post(action);
    }
}
