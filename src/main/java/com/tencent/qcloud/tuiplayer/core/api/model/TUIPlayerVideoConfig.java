/*
 * Carries per-source playback tuning values, read through getters and printed by toString. Nothing
 * in the class assigns the fields, so an instance not filled elsewhere reports zero for each.
 */
package com.tencent.qcloud.tuiplayer.core.api.model;

import androidx.annotation.NonNull;

/**
 * 单个视频源的播放配置；值大于 0 时优先于 TUIVideoStrategy 中的同名配置
 */
public class TUIPlayerVideoConfig {
    private long  preferredResolution;
    private float preloadBufferSizeInMB;
    private float preDownloadSize;

    public long getPreferredResolution() {
        return preferredResolution;
    }

    public float getPreloadBufferSizeInMB() {
        return preloadBufferSizeInMB;
    }

    public float getPreDownloadSize() {
        return preDownloadSize;
    }

    @NonNull
    @Override
    public String toString() {
        // Comma-joined name:value pairs. For example, a default instance prints
        // preferredResolution:0,preloadBufferSizeInMB:0.0,preDownloadSize:0.0.
        return "preferredResolution:" + preferredResolution
                + ",preloadBufferSizeInMB:" + preloadBufferSizeInMB
                + ",preDownloadSize:" + preDownloadSize;
    }
}
