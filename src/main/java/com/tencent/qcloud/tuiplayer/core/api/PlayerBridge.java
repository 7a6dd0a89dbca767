package com.tencent.qcloud.tuiplayer.core.api;

/**
 * PlayerHolder 与数据层交互桥节点
 */
public interface PlayerBridge {
    /**
     * 当前滑动状态
     * TUIConstants.TUIScrollState
     */
    int getCurrentScrollState();

    /**
     * 当前播放idx
     */
    int getCurrentPlayingIndex();

    /**
     * 播放结束时回调
     */
    void onCurrentPlayEnd();

    /**
     * 处理播放指定位置
     * @param idx 视图idx
     */
    void postHandlePlayCurrent(int idx);

}
