package com.tencent.qcloud.tuiplayer.core.pool;

import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;

/**
 * PlayerPool makes both calls while holding its lock, to create a player and to recycle one.
 */
public interface PlayerPoolListener {
    /**
     * 扩容时创建播放器
     * 
     * @param key 播放key
     * @return 需要生成的播放器
     */
    ITUIPlayer createPlayer(String key);

    /**
     * 空间不足时回收播放器
     * 
     * @param key 需要回收的播放
     * @param player 需要回收的播放器
     */
    void recyclePlayer(String key, ITUIPlayer player);
}
