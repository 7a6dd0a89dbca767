package com.tencent.qcloud.tuiplayer.core.config;

/**
 * Gives a player its resolution on demand and receives bitrate reports back.
 */
public interface ResolutionSelector {
    long getResolution();

    boolean hasResolution();

    void reportBitrate(long bitrate);
}
