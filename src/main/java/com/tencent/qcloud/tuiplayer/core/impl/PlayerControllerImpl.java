/*
 * Binds one player to one video view at a time and forwards playback commands to that bound
 * player. bindPlayer saves resume data for the outgoing player, stops playback when the view
 * binding changes, and unbinds the old pair. It then attaches the new player, applies any saved
 * resume position and hands the view a TUIPlayerController that wraps this object. The instance is
 * also a PlayerObserver added to its own dispatcher, so it receives the player's events; end of
 * play is forwarded to the bridge. It is registered as a GlobalConfigListener too, so strategy
 * changes update the resume mode. pause, resume, start and stop return 100100 without acting when
 * the license check fails, and 0 otherwise.
 */
package com.tencent.qcloud.tuiplayer.core.impl;

import androidx.annotation.Nullable;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.qcloud.tuiplayer.core.LicenseAuth;
import com.tencent.qcloud.tuiplayer.core.api.PlayerBridge;
import com.tencent.qcloud.tuiplayer.core.api.TUIPlayerController;
import com.tencent.qcloud.tuiplayer.core.api.common.TUIVideoStatus;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.PlayerObserver;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.ITUIVideoView;
import com.tencent.qcloud.tuiplayer.core.config.GlobalConfigListener;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.model.MediaInfo;
import com.tencent.qcloud.tuiplayer.core.observer.NetStatusDispatcher;
import com.tencent.qcloud.tuiplayer.core.observer.PlayerContext;
import com.tencent.qcloud.tuiplayer.core.observer.PlayerObserverDispatcher;
import com.tencent.qcloud.tuiplayer.core.observer.PlayerObserverRegistry;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

public class PlayerControllerImpl extends PlayerObserver implements PlayerObserverRegistry, GlobalConfigListener {
    private static final String TAG = "TUIPlayerControllerImpl";
    private static final String UNAUTHORIZED = "License checked failed! Player Premium license required!";

    /**
     * This dispatcher is the single observer registered on the bound player. It fans player events
     * out to external observers and to this object.
     */
    private final PlayerObserverDispatcher observers;
    private final NetStatusDispatcher netStatusDispatcher;
    /**
     * Saves and restores playback positions keyed by player id; its mode comes from the strategy
     * and follows later strategy changes.
     */
    private final TUIResumeDataController resumeDataController;

    private final TUIPlayerController controller;
    private final PlayerBridge bridge;
    private ITUIVideoView videoView;
    private ITUIPlayer player;
    private String playerId;

    public PlayerControllerImpl(PlayerBridge bridge, NetStatusDispatcher netStatusDispatcher, PlayerConfigManager configManager) {
        this.observers = new PlayerObserverDispatcher();
        this.bridge = bridge;
        this.netStatusDispatcher = netStatusDispatcher;
        // The view receives this wrapper when a player is bound and loses it on unbind.
        this.controller = new TUIPlayerController(this);
        this.resumeDataController = new TUIResumeDataController(configManager.getStrategy().mResumeModel);
        // The registration lasts for this object's lifetime; nothing here removes it.
        configManager.addListener(this);
    }

    @Override
    public void addPlayerObserver(PlayerObserver observer) {
        this.observers.addObserver(observer);
    }

    public int pause() {
        int result = 0;
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[pause] " + UNAUTHORIZED);
            result = 100100;
            return result;
        }
        if (player != null) {
            TUIPlayerLog.v(TAG, "pause");
            player.pause();
        }
        return result;
    }

    public void clearObservers() {
        observers.clearObservers();
    }

    public int resume() {
        int result = 0;
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[resume] " + UNAUTHORIZED);
            result = 100100;
            return result;
        }
        if (player != null) {
            TUIPlayerLog.v(TAG, "resume");
            player.resumePlay();
        }
        return result;
    }

    public int start() {
        int result = 0;
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[start] " + UNAUTHORIZED);
            result = 100100;
            return result;
        }
        if (player != null) {
            TUIPlayerLog.v(TAG, "called controller start");
            // The source comes from the bound view, not the player. A view with no model makes
            // this a no-op that still returns 0.
            TUIVideoSource source = videoView.getVideoModel();
            if (source != null) {
                if (source.isAutoPlay){
                    player.startPlay(source);
                } else {
                    player.prePlay(source);
                }
            }
        }
        return result;
    }

    public int stop() {
        int result = 0;
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[stop] " + UNAUTHORIZED);
            result = 100100;
            return result;
        }
        if (player != null) {
            TUIPlayerLog.v(TAG, "stop");
            player.stop();
        }
        return result;
    }

    @Nullable
    public TUIVideoSource getVideoSource() {
        if (this.videoView != null) {
            return this.videoView.getVideoModel();
        } else {
            return null;
        }
    }

    @Nullable
    public ITUIPlayer getPlayer() {
        return this.player;
    }

    /**
     * Neither seeking nor toggling is gated by the license check, and both do nothing when no
     * player is bound.
     */
    public void seekPlayback(int time) {
        if (player != null) {
            TUIPlayerLog.v(TAG, "seekTo:" + time);
            player.seekTo(time);
        }
    }

    public void togglePlay() {
        if (player != null) {
            if (player.isPlaying()){
                TUIPlayerLog.v(TAG, "togglePlay pause");
                player.pause();
            } else {
                TUIPlayerLog.v(TAG, "togglePlay resumePlay");
                player.resumePlay();
            }
        }
    }

    /**
     * Acts only when both a view and a player are bound. It stops the player and clears every
     * observer, including ones added through addPlayerObserver, so external observers must be
     * added again after each rebind.
     */
    public void unbindPlayer() {
        if (videoView != null && player != null) {
            TUIPlayerLog.v(TAG, "unBind player:" + playerId);
            this.videoView.unBindController(this.controller);
            player.removePlayerObserver(observers);
            player.stop();
            observers.clearObservers();

            videoView = null;
            player = null;
            playerId = null;
        }
    }

    /**
     * This calls this.stop(), which stops the currently bound player, not the target's. It happens
     * only when the target view already has a controller and differs from the view bound here.
     */
    private void releaseOnViewSwitch(ITUIVideoView target) {
        if (target.getController() != null) {
            // 如果播放器绑定关系在切换，则停止播放
            if (target != this.videoView) {
                // 这里仅停止播放，并不回收播放器
                this.stop();
            }
        }
    }

    /**
     * Uses the same test as releaseOnViewSwitch; bindPlayer calls both in turn.
     */
    private void stopIfViewChanged(ITUIVideoView videoView) {
        if (videoView.getController() != null) {
            if (videoView != this.videoView) {
                this.stop();
            }
        }
    }

    public void saveResumeData(ITUIPlayer player, String playerId) {
        if (player != null) {
            this.resumeDataController.saveResumeData(player, playerId);
        }
    }

    public void bindPlayer(ITUIVideoView videoView, ITUIPlayer player, String playerId) {
        if (videoView == null) return;
        if (player == null) return;
        // Rebinding the exact same view and player pair is ignored, so nothing is stopped or
        // reset.
        if (this.videoView == videoView && player == this.player) return;
        // The lookup happens before the outgoing player's data is saved below, so it reflects what
        // was stored earlier for this id.
        MediaInfo mediaInfo = this.resumeDataController.getResumeData(playerId);

        // 保存上一个播放器的续播数据
        saveResumeData(this.player, this.playerId);

        // 如果播放器绑定关系在切换，则停止播放
        releaseOnViewSwitch(videoView);
        // 如果已经绑定到其它播放，则停止播放
        stopIfViewChanged(videoView);
        TUIPlayerLog.v(TAG,"bind player:" + playerId);

        // This stops the old player and clears all observers. That is why this object is added
        // back right after, before the new player is attached.
        unbindPlayer();
        observers.addObserver(this);

        this.videoView = videoView;
        this.player = player;
        this.playerId = playerId;
        player.addPlayerObserver(observers);
        // Network status events follow the newly bound player.
        this.netStatusDispatcher.setPlayer(player);

        if (mediaInfo != null) {
            float position = mediaInfo.getPosition();
            if (player instanceof PlayerContext) {
                PlayerContext playerContext = (PlayerContext) player;
                TUIVideoStatus status = playerContext.getStatus();
                // A player whose status lies strictly between START and ENDED in enum order is
                // sought in place. One at START, at ENDED or outside that range gets the position
                // as its start time instead.
                if (status.compareTo(TUIVideoStatus.TUI_VIDEO_STATUS_START) > 0 &&
                        status.compareTo(TUIVideoStatus.TUI_VIDEO_STATUS_ENDED) < 0) {
                    player.seekTo(position);
                } else {
                    player.setStartTime(position);
                }
            } else {
                player.setStartTime(position);
            }
        }
        // The display view is attached before the controller is handed to the view. Players that
        // are a PlayerContext are then prepared.
        player.setDisplayView(videoView.getDisplayView());
        videoView.bindController(controller);
        if (player instanceof PlayerContext) {
            ((PlayerContext) player).prepare();
        }
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    @Override
    public void onGlobalConfigChanged(PlayerConfigManager configManager) {
        // Only the resume mode follows strategy changes; other strategy fields are not read here.
        this.resumeDataController.setResumeMode(configManager.getStrategy().mResumeModel);
    }

    @Override
    public void onGlobalResolutionChanged(long resolution) {

    }

    @Override
    public void onPlayPrepare() {
        super.onPlayPrepare();
    }

    @Override
    public void onPlayEnd() {
        // The bridge is told that the current item has ended; the superclass handler is not
        // called.
        if (bridge != null) {
            bridge.onCurrentPlayEnd();
        }
    }

    @Override
    public void removePlayerObserver(PlayerObserver observer) {
        observers.removeObserver(observer);
    }

    public boolean hasObserver(PlayerObserver observer) {
        return observers.hasObserver(observer);
    }

    public String getPlayerId() {
        return playerId;
    }
}
