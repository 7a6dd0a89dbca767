package com.tencent.qcloud.tuiplayer.core.observer;

import com.tencent.qcloud.tuiplayer.core.api.ui.player.PlayerObserver;

/**
 * Lets callers subscribe and unsubscribe PlayerObserver instances for player state events.
 */
public interface PlayerObserverRegistry {
    /**
     * 添加播放器状态监听器
     *
     * @param observer 观察者对象
     */
    void addPlayerObserver(PlayerObserver observer);

    /**
     * 移除播放器状态监听
     *
     * @param observer 观察者对象
     */
    void removePlayerObserver(PlayerObserver observer);

}
