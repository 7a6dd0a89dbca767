/*
 * Integer constants for list play modes and short-video item types; TUIShortVideoView compares its
 * current play mode against the mode values to decide looping and what happens when a video ends.
 */
package com.tencent.qcloud.tuiplayer.shortvideo.common;

/**
 * 常量文件
 */
public class TUIVideoConst {

    /**
     * 列表播放模式
     */
    public interface ListPlayMode {
        int MODE_ONE_LOOP  = 0; //单视频循环模式，当前视频循环播放
        int MODE_LIST_LOOP = 1; //列表循环模式，播放结束后切换到下一个视频，最后一个视频播放结束后回到第一个
        int MODE_CUSTOM    = 2; //自定义模式，播放结束后不自动切换
    }

    /**
     * 短视频支持列表项类型
     */
    public interface ItemType {
        int ITEM_TYPE_VOD  = -10001;
        int ITEM_TYPE_LIVE = -10002;
    }
}
