/*
 * Immutable time and text pair for one key frame, fixed at construction.
 */
package com.tencent.qcloud.tuiplayer.core.api.model;

/**
 * 关键帧打点信息：时间和描述
 */
public class TUIKeyFrameInfo {
    private final float time;
    private final String content;

    public TUIKeyFrameInfo(float time, String content) {
        this.time = time;
        this.content = content;
    }
}
