/*
 * Mutable carrier of one video's details, filled through setters. Only url and coverUrl can be
 * read back here; every other field has a setter alone.
 */
package com.tencent.qcloud.tuiplayer.core.api.model;

import java.util.List;

/**
 * 视频文件信息，由播放器的视频信息事件（2010）或预加载开始时的数据解析得到
 */
public class TUIFileVideoInfo {
    private String url;
    private String coverUrl;
    private String playName;
    private String playDescription;
    private String drmType;
    /**
     * Set as given; nothing here checks or converts its unit.
     */
    private int duration;
    private TUIImageSpriteInfo spriteInfo;
    private List<TUIKeyFrameInfo> tuiKeyFrameInfoList;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setPlayName(String playName) {
        this.playName = playName;
    }

    public void setPlayDescription(String playDescription) {
        this.playDescription = playDescription;
    }

    public void setDrmType(String drmType) {
        this.drmType = drmType;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSpriteInfo(TUIImageSpriteInfo spriteInfo) {
        this.spriteInfo = spriteInfo;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this object.
     */
    public void setTuiKeyFrameInfoList(List<TUIKeyFrameInfo> tuiKeyFrameInfoList) {
        this.tuiKeyFrameInfoList = tuiKeyFrameInfoList;
    }
}
