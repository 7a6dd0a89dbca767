/*
 * Public facade over PlayerControllerImpl. Each playback command, observer registration and model
 * or player lookup is forwarded to the wrapped instance, and int results are returned unchanged.
 * The controller keeps no state of its own, so observers added here are stored in the impl and are
 * shared by anything else that holds the same impl.
 */
package com.tencent.qcloud.tuiplayer.core.api;

import androidx.annotation.Nullable;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.PlayerObserver;
import com.tencent.qcloud.tuiplayer.core.impl.PlayerControllerImpl;
import com.tencent.qcloud.tuiplayer.core.observer.PlayerObserverRegistry;

/**
 * Player controller and auxiliary information of Player
 * 播放控制器和player附加信息
 */
public class TUIPlayerController implements PlayerObserverRegistry {
    /**
     * Set once in the constructor and dereferenced by every method without a null check, so
     * callers must supply a non-null impl.
     */
    private final PlayerControllerImpl playerImpl;

    public TUIPlayerController(PlayerControllerImpl impl) {
        playerImpl = impl;
    }

    /**
     * 开始播放
     */
    public int start() {
        return playerImpl.start();
    }

    /**
     * 暂停播放
     */
    public int pause() {
        return playerImpl.pause();
    }

    /**
     * 继续播放
     */
    public int resume() {
        return playerImpl.resume();
    }

    /**
     * 停止播放
     */
    public int stop() {
        return playerImpl.stop();
    }

    /**
     * 播放或暂停
     */
    public void togglePlay() {
        playerImpl.togglePlay();
    }

    /**
     * 拖动进度条
     */
    public void seekTo(int progress) {
        // The progress value is passed to seekPlayback as given, and that method decides its unit.
        playerImpl.seekPlayback(progress);
    }

    /**
     * 是否在播放中
     */
    public boolean isPlaying() {
        return playerImpl.isPlaying();
    }

    /**
     * 添加播放器状态监听
     */
    @Override
    public void addPlayerObserver(PlayerObserver observer) {
        playerImpl.addPlayerObserver(observer);
    }

    /**
     * 移除播放器状态监听
     */
    @Override
    public void removePlayerObserver(PlayerObserver observer) {
        playerImpl.removePlayerObserver(observer);
    }

    /**
     * 判断是否已有observer接口
     */
    public boolean containObserver(PlayerObserver observer) {
        // Not part of PlayerObserverRegistry, and it maps to hasObserver on the impl.
        return playerImpl.hasObserver(observer);
    }

    /**
     * 获取数据模型
     */
    @Nullable
    public TUIVideoSource getModel() {
        // May be null, as the annotation declares, so callers must check before use.
        return playerImpl.getVideoSource();
    }

    /**
     * 获取player实例
     */
    @Nullable
    public ITUIPlayer getPlayer() {
        // May be null, as the annotation declares, so callers must check before use.
        return playerImpl.getPlayer();
    }
}
