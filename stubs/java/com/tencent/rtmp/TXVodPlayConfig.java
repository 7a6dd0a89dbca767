// Stand-in for the player SDK's VOD play config: the settings are kept as given.
package com.tencent.rtmp;

import java.util.Map;

/**
 * Stores each setting as given, with accurate seek on by default; with no getters, nothing reads a
 * stored value back.
 */
public class TXVodPlayConfig {
    private int progressInterval;
    private long preferredResolution;
    private boolean smoothSwitchBitrate;
    private float maxBufferSize;
    private float maxPreloadSize;
    private int mediaType;
    private boolean enableAccurateSeek = true;
    private Map<String, Object> extInfo;

    public void setProgressInterval(int progressInterval) {
        this.progressInterval = progressInterval;
    }

    public void setPreferredResolution(long preferredResolution) {
        this.preferredResolution = preferredResolution;
    }

    public void setSmoothSwitchBitrate(boolean smoothSwitchBitrate) {
        this.smoothSwitchBitrate = smoothSwitchBitrate;
    }

    public void setMaxBufferSize(float maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    public void setMaxPreloadSize(float maxPreloadSize) {
        this.maxPreloadSize = maxPreloadSize;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setEnableAccurateSeek(boolean enableAccurateSeek) {
        this.enableAccurateSeek = enableAccurateSeek;
    }

    public void setExtInfo(Map<String, Object> extInfo) {
        this.extInfo = extInfo;
    }
}
