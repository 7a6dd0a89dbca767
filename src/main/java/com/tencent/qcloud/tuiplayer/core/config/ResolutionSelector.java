package com.tencent.qcloud.tuiplayer.core.config;

/**
 * Gives a player its resolution on demand and receives the resolutions it reports back.
 */
public interface ResolutionSelector {
    long getResolution();

    boolean hasResolution();

    void reportResolution(long resolution);
}
