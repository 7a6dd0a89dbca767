package com.tencent.qcloud.tuiplayer.core.api;

import android.os.Bundle;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;

/**
 * 播放器状态监听
 */
public interface NetStatusListener {
    /**
     * 播放器网络状态回调
     *
     * @param sources      视频模型
     * @param netStatusMap 状态参数
     */
    void onPlayerNetStatus(TUIVideoSource sources, Bundle netStatusMap);
}
