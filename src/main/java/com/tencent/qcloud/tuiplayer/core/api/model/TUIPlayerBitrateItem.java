/*
 * Write-only holder of one bitrate level's width, height, index and bitrate, filled through
 * setters; nothing here reads the values back.
 */
package com.tencent.qcloud.tuiplayer.core.api.model;

/**
 * 播放源支持的一档码率
 */
public class TUIPlayerBitrateItem {
    private int width;
    private int height;
    private int index;
    private int bitrate;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
