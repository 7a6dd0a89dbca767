/*
 * Tracks a cursor into the playlist and the live preload tasks created from it. pickNext advances
 * the cursor, resolves and stores the item's resolution, and returns a new task with the callback
 * attached, or moves on if a task with the same cache key and resolution exists. updatePreload
 * moves the cursor to the playing index and cancels the oldest tasks to make room for items just
 * ahead of it. Task list changes run under one lock and append in creation order, so index 0 holds
 * the oldest task.
 */
package com.tencent.qcloud.tuiplayer.core.preload;

import android.text.TextUtils;

import com.tencent.qcloud.tuiplayer.core.api.anno.TUIMediaTypeParam;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;
import com.tencent.rtmp.downloader.TXVodPreloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreloadDataProcessor {
    private final TXVodPreloadManager preloadManager;
    private final PlayerConfigManager configManager;
    private final PreloadTaskList     playlist;
    private final PreloadCallback     callback;

    private final List<PreloadTask>   tasks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Index of the last item handed out or played; pickNext examines currentIndex + 1, so starting
     * at 0 the first call looks at item 1.
     */
    private volatile int          currentIndex = 0;

    private int                       mediaType    = 0;

    private final Object              lock = new Object();

    public PreloadDataProcessor(PreloadTaskList playlist, TXVodPreloadManager preloadManager,
            PlayerConfigManager configManager, PreloadCallback callback) {
        this.playlist = playlist;
        this.preloadManager = preloadManager;
        this.configManager = configManager;
        this.callback = callback;
    }

    // 更新播放下标，并淘汰多余的预加载任务
    public void updatePreload(int playIndex, int backCount) {
        synchronized (lock) {
            // 播放下标没改变
            if (currentIndex == playIndex) {
                return;
            }

            currentIndex = playIndex;
            if (tasks.isEmpty()) {
                return;
            }

            int startIndex = currentIndex + 1;
            int endIndex = startIndex + backCount;
            // With backCount 3 and playIndex 5 this checks items 6 to 8; it creates no tasks, it
            // only frees slots for pickNext.
            for (int i = startIndex; i < endIndex; i++) {
                PlaylistItem data = playlist.getModel(i);
                if (data == null) {
                    continue;
                }

                long reso = configManager.resolveResolution(data);
                String cacheKey = data.getCacheKey();
                if (!data.needsPreload(reso) || hasTask(cacheKey, reso)) {
                    continue;
                }
                // Drops at most one task per qualifying item, and only while backCount or more
                // tasks are held: with 3 tasks and backCount 3, two qualifying items still cancel
                // just the oldest, leaving 2.
                dropExcessTasks(backCount); // 保持数量
            }
        }

    }

    public void setMediaType(@TUIMediaTypeParam int mediaType) {
        // Only tasks created after this call receive the new media type.
        this.mediaType = mediaType;
    }

    // 取下一个可预加载的Model
    public PreloadTask pickNext() {
        synchronized (lock) {
            // The pre-increment moves the cursor even when the item is missing or reused, so a
            // skipped index is not revisited.
            int nextIndex = ++currentIndex;
            PlaylistItem data = playlist.getModel(nextIndex);
            if (data == null) {
                return null;
            }

            data.setResolution(configManager.resolveResolution(data));
            long resolution = data.getResolution();
            String cacheKey = data.getCacheKey();
            if (hasTask(cacheKey, resolution)) {
                TUIPlayerLog.v("TUIPreloadCore", "TUIPreloadDataProcessor", "preload task reused ,source:" + data.getPlayKey());
                // Recurses one level per item already preloading at the same resolution, until it
                // finds a new item or runs off the list; the lock is reentrant.
                return pickNext();
            }

            PreloadTask preloadTask = new PreloadTask(data, preloadManager, resolution, mediaType);
            preloadTask.setListener(callback);
            addTask(preloadTask);
            TUIPlayerLog.v("TUIPreloadCore", "TUIPreloadDataProcessor", "pickNext success, ready to start:" + data.getPlayKey());
            return preloadTask;
        }
    }


    public boolean hasNext() {
        // Read without the lock; true while an item exists after the cursor, for example cursor 8
        // with 10 items.
        return currentIndex + 1 < playlist.getSize();
    }

    public void removeTask(PreloadTask task) {
        synchronized (lock) {
            tasks.remove(task);
        }
    }

    private void dropExcessTasks(int priorityCount) {
        synchronized (lock) {
            if (tasks.size() >= priorityCount) {
                PreloadTask task = tasks.get(0);
                task.cancel();
                TUIPlayerLog.w("TUIPreloadCore", "TUIPreloadDataProcessor", "preload task is phase out, video:" + task.getPlayKey());
                tasks.remove(0);
            }
        }
    }

    // 是否存在预加载任务
    private boolean hasTask(String cacheKey, long resolution) {
        for (PreloadTask task : tasks) {
            // Both cache key and resolution must match, so the same video at another resolution
            // counts as a separate task.
            if (TextUtils.equals(cacheKey, task.getCacheKey()) && resolution == task.getResolution()) {
                return true;
            }

        }
        return false;
    }

    // 取消指定cacheKey的预加载任务
    public void stopPreload(String cacheKey) {
        synchronized (lock) {
            // Stops at the first match, so at most one task per cache key is cancelled. The break
            // also keeps the loop from iterating after the removal.
            for (PreloadTask task : tasks) {
                if (TextUtils.equals(cacheKey, task.getCacheKey())) {
                    TUIPlayerLog.v("TUIPreloadCore", "TUIPreloadDataProcessor", "stopPreload ：" + task.getModel().getPlayKey());
                    task.cancel();
                    tasks.remove(task);
                    break;
                }
            }
        }
    }

    public int size() {
        synchronized (lock) {
            return tasks.size();
        }
    }

    private void addTask(PreloadTask task) {
        synchronized (lock) {
            tasks.add(task);
        }
    }
}
