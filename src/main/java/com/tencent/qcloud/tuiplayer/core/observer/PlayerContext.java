package com.tencent.qcloud.tuiplayer.core.observer;

import com.tencent.qcloud.tuiplayer.core.api.common.TUIVideoStatus;
import com.tencent.qcloud.tuiplayer.core.model.MediaInfo;

/**
 * Exposes a player's configuration and media source, plus a hook to prepare playback.
 */
public interface PlayerContext {

    /**
     * 获取播放器设置信息
     */
    TUIVideoStatus getCommonConfig();

    /**
     * 获取播放源数据
     */
    MediaInfo getModel();

    /**
     * 播放前准备
     */
    void prepare();

}
