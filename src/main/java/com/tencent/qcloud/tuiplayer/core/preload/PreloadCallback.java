/*
 * Listener that a PreloadTask reports to. Each method receives the task itself, so one callback
 * object can serve many tasks.
 */
package com.tencent.qcloud.tuiplayer.core.preload;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIFileVideoInfo;

/**
 * Events of one PreloadTask.
 */
public interface PreloadCallback {
    void onVideoInfoPicked(PreloadTask task, String fileId, String url, TUIFileVideoInfo videoInfo);

    void onError(PreloadTask task, int errorCode, String message);

    void onTaskDone(PreloadTask task);
}
