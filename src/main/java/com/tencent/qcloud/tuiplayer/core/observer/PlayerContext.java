package com.tencent.qcloud.tuiplayer.core.observer;

import com.tencent.qcloud.tuiplayer.core.api.common.TUIVideoStatus;
import com.tencent.qcloud.tuiplayer.core.model.MediaInfo;

/**
 * Exposes a player's status and resume record, plus a hook to prepare playback.
 */
public interface PlayerContext {

    /**
     * 获取播放器状态
     */
    TUIVideoStatus getStatus();

    /**
     * 获取续播数据
     */
    MediaInfo getResumeData();

    /**
     * 播放前准备
     */
    void prepare();

}
