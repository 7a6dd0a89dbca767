/*
 * Wraps one TUIVideoSource for preloading, keeping a preload state per quality key and one-shot
 * callbacks keyed the same way. setState writes under the current resolution, while updateState
 * takes an explicit key. Whenever a key reaches COMPLETE or ERROR, its registered callback is
 * posted to the handler and removed. Play key, URL and cover all come from the source, which
 * setFileVideoInfo overwrites.
 */
package com.tencent.qcloud.tuiplayer.core.model;

import android.os.Handler;
import android.text.TextUtils;

import com.tencent.qcloud.tuiplayer.core.api.anno.PreLoadState;
import com.tencent.qcloud.tuiplayer.core.api.common.TUIConstants;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIFileVideoInfo;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIPlayerVideoConfig;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.common.anno.PreloadType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaylistItem {
    /**
     * Callbacks waiting for a finished preload, keyed by quality key; callers register them
     * directly. An entry is removed once it has been posted.
     */
    public Map<Long, Runnable> callbacks = new ConcurrentHashMap<>();
    private final String cacheKey;
    private final TUIVideoSource source;
    private TUIFileVideoInfo fileVideoInfo;

    private Handler handler;

    /**
     * Fallback pre-download size, used by getPreDownloadSize only when the source's video config
     * has no positive value.
     */
    private float preDownloadSize = 1f;
    /**
     * The resolution (width * height) last resolved for this item, also the key setState
     * records under. Default is 900 * 1024 = 921,600, the area of 1280x720.
     */
    private long resolution = 900 * 1024L;
    /**
     * Set by a per-item resolution switch; -1 means none.
     */
    private long itemResolution = -1;


    /**
     * Preload state per quality key; a key with no entry reads as UN_INIT.
     */
    private final Map<Long, Integer> stateMap = new ConcurrentHashMap<>();

    public PlaylistItem(String cacheKey, TUIVideoSource source) {
        super();
        this.cacheKey = cacheKey;
        this.source = source;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setPreloadType(@PreloadType int preloadType) {
    }

    /**
     * True unless this key's state is COMPLETE or CACHING, so UN_INIT, ERROR and any other state
     * all call for a preload.
     */
    public boolean needsPreload(long qualityKey) {
        int state = getState(qualityKey);
        return state != TUIConstants.TUIPreLoadState.COMPLETE
                && state != TUIConstants.TUIPreLoadState.CACHING;
    }

    public TUIFileVideoInfo getFileVideoInfo() {
        return fileVideoInfo;
    }

    /**
     * The config wins when positive. A config of 2.5 returns 2.5, and a config of 0 or below falls
     * back to the stored value, initially 1.
     */
    public float getPreDownloadSize() {
        TUIPlayerVideoConfig configModel = source.getVideoConfig();
        if (configModel.getPreDownloadSize() > 0) {
            return configModel.getPreDownloadSize();
        }
        return preDownloadSize;
    }

    public long getResolution() {
        return resolution;
    }

    public String getPSign() {
        return source.pSign;
    }

    public String getPlayKey() {
        // vodVideo优先使用fileId, 普通视频播放使用videoURL区分
        return !TextUtils.isEmpty(source.fileid) ? source.fileid : source.videoURL;
    }

    public long getItemResolution() {
        return itemResolution;
    }

    public String getVideoUrl() {
        return source.videoURL;
    }

    public TUIVideoSource getSource() {
        return source;
    }

    private void runCallback(long qualityKey) {
        // Without a handler the callback stays registered and can only fire on a later COMPLETE or
        // ERROR update, after a handler has been set.
        if (handler != null) {
            Runnable runnable = callbacks.get(qualityKey);
            if (runnable != null) {
                handler.post(runnable);
                callbacks.remove(qualityKey);
            }
        }
    }

    /**
     * Sets the source's videoURL to the info's URL even when that URL is null, and fills the cover
     * only when the source has none. Passing null clears the stored info but leaves the source
     * untouched.
     */
    public void setFileVideoInfo(TUIFileVideoInfo fileVideoInfo) {
        this.fileVideoInfo = fileVideoInfo;
        if (fileVideoInfo != null) {
            this.source.videoURL = fileVideoInfo.getUrl();
            if (this.source.coverPictureUrl == null) {
                this.source.coverPictureUrl = fileVideoInfo.getCoverUrl();
            }
        }
    }

    @PreLoadState
    public int getState(long qualityKey) {
        Integer state = stateMap.get(qualityKey);
        return state == null ? TUIConstants.TUIPreLoadState.UN_INIT : state;
    }

    public String getFileId() {
        return source.fileid;
    }

    public void setItemResolution(long itemResolution) {
        this.itemResolution = itemResolution;
        // resolution is set to the same value, which changes the key that setState writes under.
        this.resolution = itemResolution;
    }

    public void setResolution(long resolution) {
        this.resolution = resolution;
    }

    public void setPreDownloadSize(float preDownloadSize) {
        this.preDownloadSize = preDownloadSize;
    }

    public int getAppId() {
        return source.appid;
    }

    public void setState(@PreLoadState int state) {
        // Records the state under the current resolution, used as the quality key.
        updateState(resolution, state);
    }

    public void updateState(long qualityKey, @PreLoadState int state) {
        stateMap.put(qualityKey, state);
        notifyIfFinished(qualityKey);
    }

    private void notifyIfFinished(long qualityKey) {
        Integer state = stateMap.get(qualityKey);
        if (state != null && (state == TUIConstants.TUIPreLoadState.COMPLETE
                || state == TUIConstants.TUIPreLoadState.ERROR)) {
            runCallback(qualityKey);
        }
    }
}
