package com.tencent.qcloud.tuiplayer.core.preload;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.qcloud.tuiplayer.core.api.common.TUIConstants;
import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;
import com.tencent.qcloud.tuiplayer.core.tools.StrategyHelper;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;
import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.downloader.ITXVodFilePreloadListener;
import com.tencent.rtmp.downloader.TXVodPreloadManager;

/**
 * Represents a single preload task for a video.
 */
public class PreloadTask extends ITXVodFilePreloadListener {
    /** Preload manager instance. */
    private final TXVodPreloadManager preloadManager;

    /** Video model describing the video to preload. */
    private final PlaylistItem videoModel;

    /** Media type (HLS, MP4, etc.). */
    private final int mediaType;

    /** Preferred resolution (width * height); also the key of the item's preload state. */
    private final long resolution;

    /** Listener for preload callbacks. */
    private PreloadCallback listener;

    /**
     * Stays -1 until createPreloadTask's Runnable has run. cancel() before that passes -1 to
     * stopPreload.
     */
    private int taskId = -1;

    /**
     * Constructs a PreloadTask.
     *
     * @param videoModel     The video model describing the video to preload.
     * @param preloadManager Preload manager instance.
     * @param resolution     The preferred resolution (width * height) to preload.
     * @param mediaType      The media type (HLS, MP4, etc.) for the video.
     */
    public PreloadTask(PlaylistItem videoModel, TXVodPreloadManager preloadManager, long resolution,
                       int mediaType) {
        this.videoModel = videoModel;
        this.preloadManager = preloadManager;
        this.resolution = resolution;
        this.mediaType = mediaType;
    }

    /**
     * Gets the preferred resolution of this task.
     *
     * @return The resolution.
     */
    public long getResolution() {
        return resolution;
    }

    /**
     * Gets the play key of the video.
     */
    public String getPlayKey() {
        return videoModel.getPlayKey();
    }

    /**
     * Stops the preload and reports the task as interrupted.
     */
    public void cancel() {
        TUIPlayerLog.v("TUIPreloadCore", "TUIPreloadTask",
                "start preload " + videoModel.getPlayKey());
        preloadManager.stopPreload(taskId);
        if (listener != null) {
            // Cancellation goes through onError with code -1. PreloadQueue then removes the task
            // and frees its slot the same way as for a real failure.
            listener.onError(this, -1, "task interrupted");
        }
    }

    /**
     * Called when the preload is completed.
     *
     * @param taskId The task ID.
     * @param url The URL of the preloaded file.
     */
    @Override
    public void onComplete(int taskId, String url) {
        TUIPlayerLog.v("TUIPreloadCore", "TUIPreloadTask",
                "preload onComplete " + videoModel.getPlayKey());
        // State 3 is the value completeIfCached checks. Picking this model again for the same
        // resolution completes without a download.
        getModel().updateState(resolution, TUIConstants.TUIPreLoadState.COMPLETE);
        if (listener != null) {
            listener.onTaskDone(this);
        }
    }

    /**
     * Called when an error occurs during preload.
     *
     * @param taskId The task ID.
     * @param url The URL of the video.
     * @param code The error code.
     * @param msg The error message.
     */
    @Override
    public void onError(int taskId, String url, int code, String msg) {
        TUIPlayerLog.w("TUIPreloadCore", "TUIPreloadTask",
                "preload onError " + videoModel.getPlayKey());
        getModel().updateState(resolution, TUIConstants.TUIPreLoadState.ERROR);
        if (listener != null) {
            listener.onError(this, code, msg);
        }
    }

    /**
     * Called when the preload starts.
     *
     * @param taskId The task ID.
     * @param fileId The file id.
     * @param url The URL.
     * @param bundle The bundle of extra information.
     */
    @Override
    public void onStart(int taskId, String fileId, String url, Bundle bundle) {
        super.onStart(taskId, fileId, url, bundle);
        TUIPlayerLog.v("TUIPreloadCore", "TUIPreloadTask", "fileId " + fileId + " picked videoInfo");
        if (listener != null) {
            // Builds a TUIFileVideoInfo from the start bundle. PreloadQueue stores it on the
            // model.
            listener.onVideoInfoPicked(this, fileId, url,
                    StrategyHelper.toFileVideoInfo(bundle));
        }
    }

    /**
     * Completes the task if the video is already cached.
     *
     * @return True if the video is already cached and the task completes, false otherwise.
     */
    public boolean completeIfCached() {
        if (videoModel.getState(resolution) == TUIConstants.TUIPreLoadState.COMPLETE) {
            // Reports completion with taskId -1 because no preload manager task exists. The
            // listener still gets onTaskDone.
            onComplete(-1, videoModel.getVideoUrl());
            return true;
        }
        return false;
    }

    /**
     * Gets the cache key of the video.
     *
     * @return The cache key.
     */
    public String getCacheKey() {
        return videoModel.getCacheKey();
    }

    /**
     * Gets the video model describing the video to preload.
     *
     * @return The video model.
     */
    public PlaylistItem getModel() {
        return videoModel;
    }

    /**
     * Sets the preload callback listener.
     *
     * @param listener The listener to set.
     */
    public void setListener(PreloadCallback listener) {
        this.listener = listener;
    }

    /**
     * Creates a Runnable for the preload task, which starts preloading the video.
     *
     * @return The Runnable that represents the preload task.
     */
    public Runnable createPreloadTask() {
        return new Runnable() {
            @Override
            public void run() {
                TXPlayInfoParams playInfoParams = null;
                // A video URL wins over appId/fileId/pSign. If both the URL and fileId are empty,
                // nothing starts and no callback fires.
                if (!TextUtils.isEmpty(videoModel.getVideoUrl())) {
                    TUIPlayerLog.v("TUIPreloadCore", "TUIPreloadTask",
                            "start preload " + videoModel.getVideoUrl());
                    playInfoParams = new TXPlayInfoParams(videoModel.getVideoUrl());
                } else if (!TextUtils.isEmpty(videoModel.getFileId())) {
                    TUIPlayerLog.v("TUIPreloadCore", "TUIPreloadTask",
                            "start preload " + videoModel.getFileId());
                    playInfoParams = new TXPlayInfoParams(videoModel.getAppId(),
                            videoModel.getFileId(), videoModel.getPSign());
                }
                if (playInfoParams != null) {
                    playInfoParams.setMediaType(mediaType);
                    // Runs on a worker pool thread. The returned id is kept for cancel().
                    taskId = preloadManager.startPreload(playInfoParams,
                            videoModel.getPreDownloadSize(), resolution, PreloadTask.this);
                    videoModel.setState(TUIConstants.TUIPreLoadState.CACHING);
                }
            }
        };
    }
}
