/*
 * Lifecycle states a video item can report, from idle through prepared, loading, playing and
 * paused to ended, error or stopped.
 */
package com.tencent.qcloud.tuiplayer.core.api.common;

public enum TUIVideoStatus {
    TUI_VIDEO_STATUS_IDLE,                  // 初始状态
    TUI_VIDEO_STATUS_START,                 // 已经设置 vodURL
    TUI_VIDEO_STATUS_PREPARED,              // 加载完毕可以播放
    TUI_VIDEO_STATUS_LOADING,           // 播放过程中发生缺帧卡顿，正在等待新的视频流到来
    TUI_VIDEO_STATUS_PLAYING,               // 播放中
    TUI_VIDEO_STATUS_PAUSED,                // 播放暂停
    TUI_VIDEO_STATUS_ENDED,                 // 视频已经播放完
    TUI_VIDEO_STATUS_ERROR,                 // 视频播放错误
    TUI_VIDEO_STATUS_STOPPED,               // 播放已经停止
}
