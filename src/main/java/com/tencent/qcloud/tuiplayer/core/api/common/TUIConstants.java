package com.tencent.qcloud.tuiplayer.core.api.common;

/**
 * 播放器常量
 */

public class TUIConstants {
    /**
     * 滑动状态
     */
    public static class TUIScrollState {
        /**
         * Scroll and preload states share the values 1 to 3, so an int alone does not tell which
         * set it belongs to.
         */
        public static final int IDLE = 1;//未滑动
        public static final int DRAGGING = 2;//正在被外部拖拽,一般为用户正在用手指滚动
        public static final int SETTLING = 3;//自动滚动开始
    }

    /**
     * 预加载状态值
     */
    public static class TUIPreLoadState {
        /**
         * No state uses 0, so an int field left at its default matches none of these.
         */
        public static final int UN_INIT = -1;//未初始化
        public static final int IDLE = 1;//未加载
        public static final int CACHING = 2;//加载中
        public static final int COMPLETE = 3;//加载完成
        public static final int ERROR = 4;//加载出错
    }

    /**
     * 预加载类型
     * PRELOAD:只是预加载
     * PRELOAD_AND_PLAY:边加载边播放
     * JUST_HOLD：只是保留引用，不进行预加载
     */
    public static class TUIPreloadType {
        public static final int PRELOAD = 1;
        public static final int PRELOAD_AND_PLAY = 2;
        public static final int JUST_HOLD = 3;
    }

    /**
     * 播放源的媒体流类型
     */
    public static class TUIMediaType {
        /**
         * AUTO is the strategy default; set another type only when the URL does not reveal the
         * format.
         */
        public static final int AUTO = 0;//自动识别
        public static final int HLS_VOD = 1;//点播 HLS
        public static final int HLS_LIVE = 2;//直播 HLS
        public static final int FILE_VOD = 3;//点播 FILE
        public static final int DASH_VOD = 4;//点播 DASH
    }

    /**
     * 视频画面显示模式
     * FULL_FILL_SCREEN:全屏填充
     * ADJUST_RESOLUTION:按分辨率调整
     */
    public static class TUIRenderMode {
        public static final int FULL_FILL_SCREEN = 0;//画面全屏填充
        public static final int ADJUST_RESOLUTION = 1;//画面按分辨率调整，这种模式下保持原始长宽比
    }

    /**
     * 对应清晰度参数
     * GLOBAL:保存进数据中，以后所有Item加载用这个画质参数
     * CURRENT:只针对当前item有效
     */
    public static class TUIResolutionType {
        /**
         * Passed as resolutionType to switchResolution. GLOBAL sets the preference for later
         * items, CURRENT affects only the current one.
         */
        public static final int GLOBAL = -1;//全局
        public static final int CURRENT = -2;//当前
    }

    /**
     * TUIVideoStrategy defaults to NONE.
     */
    public static class TUIResumeMode {
        public static final int NONE = 0;//关闭
        public static final int RESUME_LAST = 1;//恢复最后一次
        public static final int RESUME_PLAYED = 2;//恢复已经观看的
    }

}
