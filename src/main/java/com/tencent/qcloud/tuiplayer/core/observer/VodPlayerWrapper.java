/*
 * Adapts a TXVodPlayer to the ITUIPlayer interface, keeps its own TUIVideoStatus and passes player
 * callbacks on to registered observers. prePlay, startPlay and resumePlay either start a source
 * through startPlayback or set flags that wait for the prepared event. onPlayEvent moves the
 * status forward. When the player reports it is prepared, onPlayEvent carries out the deferred
 * work: a postponed pause or resume, the track notifications, and a pending or selector-chosen
 * resolution. The first I-frame event and the render view's frame callback together produce the
 * first-rendered-frame notice. stop saves the position for getResumeData and clears the
 * per-playback flags before each new source starts.
 */
package com.tencent.qcloud.tuiplayer.core.observer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.tencent.liteav.txcplayer.model.TXSubtitleRenderModel;
import com.tencent.qcloud.tuiplayer.core.api.common.TUIVideoStatus;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIFileVideoInfo;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIPlayerBitrateItem;
import com.tencent.qcloud.tuiplayer.core.api.model.TUISubtitleSource;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.PlayerObserver;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIVideoRenderView;
import com.tencent.qcloud.tuiplayer.core.config.ResolutionSelector;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.impl.adapter.PlayerAdapter;
import com.tencent.qcloud.tuiplayer.core.model.MediaInfo;
import com.tencent.qcloud.tuiplayer.core.tools.StrategyHelper;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXBitrateItem;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.TXTrackInfo;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXSubtitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives play and net-status events as the vod listener registered in the constructor, and frame
 * updates from whichever render view setDisplayView attaches it to.
 */
public class VodPlayerWrapper
        implements ITUIPlayer, ITXVodPlayListener, PlayerContext, TUIVideoRenderView.RenderListener {
    private static final String TAG = "TXVodPlayerWrapper";
    /**
     * A stop position within this margin of getDuration() counts as the end, so no resume record
     * is written. With duration 10.0 and position 9.7, the gap is 0.3 and the previous playRecord
     * is kept.
     */
    private static final float FRAME_TOLERANCE = 0.5f;
    private final TXVodPlayer vodPlayer;
    private final PlayerAdapter playerAdapter;
    private TUIVideoStatus status = TUIVideoStatus.TUI_VIDEO_STATUS_IDLE;
    private TUIVideoSource videoSource;
    private TXVodPlayConfig config;
    /**
     * Defaults to true and is pushed to the player again on every startPlayback, so a value set
     * here still applies after the source changes.
     */
    private boolean loop = true;
    private final PlayerObserverDispatcher observers = new PlayerObserverDispatcher();
    private TUIVideoRenderView displayView;
    /**
     * Start offset given through setStartTime. stop resets it to zero, and event 6001 clears a
     * positive value a single time.
     */
    private float startTime = 0;
    /**
     * Position saved by stop. getResumeData returns it, and reaching the ENDED status clears it.
     */
    private MediaInfo playRecord;
    /**
     * Resolution (frame area) requested before the player was prepared. -1 means none. It is
     * applied only when greater than zero, at the prepared event.
     */
    private long pendingResolution = -1;
    /**
     * Set by the first I-frame event and read by onFrameUpdated. Being volatile, a write on one
     * thread is seen by reads on another.
     */
    private volatile boolean firstIframeReceived = false;
    private boolean firstFrameRendered = false;
    /**
     * A pause asked for before the player is prepared. The prepared event consumes it and pauses
     * the player then.
     */
    private boolean needPause = false;
    private ResolutionSelector resolutionSelector;
    private NetStatusDispatcher netStatusHolder;
    private long startTimeMillis;
    private RunOnce dispatcher = new RunOnce();
    /**
     * A resume asked for while the status is START. The prepared event honours it by resuming the
     * player and setting PLAYING.
     */
    private boolean autoPlayPending;

    /**
     * Keeps the same config object that is set on the player, so a later setPreferredResolution on
     * config changes what the player was given.
     */
    public VodPlayerWrapper(Context context) {
        vodPlayer = new TXVodPlayer(context);
        vodPlayer.setVodListener(this);
        playerAdapter = new PlayerAdapter(vodPlayer);
        config = new TXVodPlayConfig();
        vodPlayer.setConfig(config);
    }

    /**
     * Installs a fresh RunOnce that sends audio and external subtitle track info. It is called
     * right before each startVodPlay, so the prepared event of that playback triggers it.
     */
    private void resetDispatcher(){
        dispatcher = new RunOnce(new Runnable() {
            @Override
            public void run() {
                notifyAudioTrackInfo();
                notifySubtitleTrackInfo();
            }
        });
    }
    /**
     * ENDED counts together with IDLE and STOPPED, so prePlay and resumePlay start a finished
     * video again instead of skipping it or resuming it.
     */
    private boolean isIdleOrStopped(){
        return status == TUIVideoStatus.TUI_VIDEO_STATUS_IDLE
                || status == TUIVideoStatus.TUI_VIDEO_STATUS_ENDED
                || status == TUIVideoStatus.TUI_VIDEO_STATUS_STOPPED;
    }
    /**
     * Observers get nothing when the player returns no audio tracks, either null or empty.
     */
    private void notifyAudioTrackInfo() {
        List<TXTrackInfo> audioTracks = vodPlayer.getAudioTrackInfo();
        if (audioTracks == null || audioTracks.isEmpty()) {
            return;
        }
        observers.onRcvTrackInformation(audioTracks);
    }

    /**
     * Reports only the tracks whose isInternal is false, which are the externally added subtitles,
     * and sends nothing when there are none.
     */
    private void notifySubtitleTrackInfo() {
        List<TXTrackInfo> subtitleTracks = getSubtitleTrackInfo();
        List<TXTrackInfo> externalSubtitles = new ArrayList<>();
        for (TXTrackInfo track : subtitleTracks) {
            if (!track.isInternal) {
                externalSubtitles.add(track);
            }
        }
        if (externalSubtitles.isEmpty()) {
            return;
        }
        observers.onRcvSubTitleTrackInformation(externalSubtitles);
    }
    @Override
    public void addPlayerObserver(PlayerObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void addSubtitleSource(@NonNull String subtitle, @NonNull String name, String mimeType) {
        vodPlayer.addSubtitleSource(subtitle, name, mimeType);
    }

    @Override
    public void attachTRTC(Object rtcCloud) {
        vodPlayer.attachTRTC(rtcCloud);
    }

    @Override
    public TUIVideoStatus getStatus() {
        return status;
    }

    /**
     * Fires onFirstFrameRendered only after the first I-frame event, and at most once until stop
     * or a new display view resets firstFrameRendered. Frames that arrive before the I-frame event
     * are ignored.
     */
    @Override
    public void onFrameUpdated() {
        if (firstIframeReceived && !firstFrameRendered) {
            TUIPlayerLog.v(TAG, "firstFrameRendered:" + (System.currentTimeMillis() - startTimeMillis));
            firstFrameRendered = true;
            observers.onFirstFrameRendered();
        }
    }

    @Override
    public void deselectTrack(int index) {
        vodPlayer.deselectTrack(index);
    }

    @Override
    public void detachTRTC() {
        vodPlayer.detachTRTC();
    }

    @Override
    public boolean enableHardwareDecode(boolean enable) {
        return vodPlayer.enableHardwareDecode(enable);
    }

    @Override
    public List<TXTrackInfo> getAudioTrackInfo() {
        return vodPlayer.getAudioTrackInfo();
    }

    @Override
    public int getBitrateIndex() {
        return vodPlayer.getBitrateIndex();
    }

    @Override
    public float getBufferDuration() {
        return vodPlayer.getBufferDuration();
    }

    @Override
    public TXVodPlayConfig getConfig() {
        return config;
    }

    @Override
    public float getCurrentPlayTime() {
        return vodPlayer.getCurrentPlaybackTime();
    }

    @Override
    public float getCurrentPlaybackTime() {
        return vodPlayer.getCurrentPlaybackTime();
    }

    @Override
    public float getDuration() {
        return vodPlayer.getDuration();
    }

    @Override
    public int getHeight() {
        return vodPlayer.getHeight();
    }

    @Override
    public float getPlayableDuration() {
        return vodPlayer.getPlayableDuration();
    }

    @Override
    public List<TXTrackInfo> getSubtitleTrackInfo() {
        return vodPlayer.getSubtitleTrackInfo();
    }

    /**
     * Copies width, height, index and bitrate from each player item. It returns an empty list, not
     * null, when the player reports no bitrates.
     */
    @Override
    public List<TUIPlayerBitrateItem> getSupportResolution() {
        List<TUIPlayerBitrateItem> res = new ArrayList<>();
        List<TXBitrateItem> list = vodPlayer.getSupportedBitrates();
        if (list != null) {
            for (TXBitrateItem txBitrateItem : list) {
                TUIPlayerBitrateItem item = new TUIPlayerBitrateItem();
                item.setWidth(txBitrateItem.width);
                item.setHeight(txBitrateItem.height);
                item.setIndex(txBitrateItem.index);
                item.setBitrate(txBitrateItem.bitrate);
                res.add(item);
            }
        }
        return res;
    }

    @Override
    public int getWidth() {
        return vodPlayer.getWidth();
    }

    @Override
    public boolean isLoop() {
        return vodPlayer.isLoop();
    }

    @Override
    public boolean isPlaying() {
        return vodPlayer.isPlaying();
    }

    /**
     * Global config changes are ignored by this player.
     */
    @Override
    public void onGlobalConfigChanged(PlayerConfigManager config) {
    }

    /**
     * Acts only when a selector is set and holds no resolution of its own. If the source has
     * started or is prepared but not playing, the new preferred resolution goes into config and
     * the source is reloaded as a preload with auto play off. Otherwise switchResolution applies
     * the resolution now or defers it.
     */
    @Override
    public void onGlobalResolutionChanged(long resolution) {
        if (resolutionSelector != null && !resolutionSelector.hasResolution()) {
            if ((status == TUIVideoStatus.TUI_VIDEO_STATUS_START ||
                    status == TUIVideoStatus.TUI_VIDEO_STATUS_PREPARED) && !vodPlayer.isPlaying()) {
                config.setPreferredResolution(resolution);
                vodPlayer.setConfig(config);
                startPlayback(videoSource, true);
            } else {
                switchResolution(resolution);
            }
        }
    }

    /**
     * Forwards net status tagged with the current source. Nothing is sent when no holder has been
     * set.
     */
    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {
        if (netStatusHolder != null) {
            netStatusHolder.dispatchNetStatus(videoSource, status);
        }
    }

    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        // Label for logs: the URL when present, else the fileid, or an empty string when no source
        // is loaded.
        String source = videoSource == null ? "" : (TextUtils.isEmpty(videoSource.videoURL) ? videoSource.fileid : videoSource.videoURL);
        // The progress event arrives repeatedly, so it is not logged.
        if (event != 2005) { //不打印播放进度事件
            TUIPlayerLog.v(TAG, "onPlayEvent,event:" + event + ",des:" + param.get("EVT_PLAY_DESCRIPTION") + ",source:" + source);
        }
        switch (event) {
            case 2010: //视频信息
                TUIPlayerLog.v(TAG, " player patch video info:" + param + ",source:" + source);
                setPreloadFileInfo(StrategyHelper.toFileVideoInfo(param));
                break;
            case 2013: //准备完成
                // The status becomes PREPARED first, so observers see onPlayPrepare before any
                // deferred pause or resume turns it into PAUSED or PLAYING. A deferred pause wins
                // over a pending auto play.
                setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_PREPARED);
                if (needPause) {
                    TUIPlayerLog.v(TAG, "needToPause target, source:" + source);
                    needPause = false;
                    vodPlayer.pause();
                    setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_PAUSED);
                } else if (autoPlayPending) {
                    vodPlayer.resume();
                    autoPlayPending = false;
                    setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_PLAYING);
                }
                // Track notifications run only after the prepared state, when the player can list
                // its tracks.
                dispatcher.executeOnce();
                // A resolution requested explicitly through switchResolution takes precedence over
                // the selector's choice.
                if (pendingResolution > 0) {
                    selectBitrateIndex(pendingResolution);
                    pendingResolution = -1;
                } else if (resolutionSelector != null) {
                    selectBitrateIndex(resolutionSelector.getResolution());
                }
                break;
            case 2004: //开始播放
                setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_PLAYING);
                break;
            case 2006: //播放结束
                setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_ENDED);
                break;
            case 2005: //播放进度
                // getInt values are widened to long. A zero duration suppresses the progress
                // callback, for example before the length is known.
                long progress = param.getInt("EVT_PLAY_PROGRESS_MS");
                long duration = param.getInt("EVT_PLAY_DURATION_MS");
                long playable = param.getInt("EVT_PLAYABLE_DURATION_MS");
                if (duration != 0) {
                    observers.onPlayProgress(progress, duration, playable);
                }
                break;
            case 2007: //加载中
                setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_LOADING);
                break;
            case 2014: //加载结束
                observers.onPlayLoadingEnd();
                break;
            case 2003: //收到首个I帧
                TUIPlayerLog.v(TAG, "playCost:" + (System.currentTimeMillis() - startTimeMillis) + ",source:" + source);
                firstIframeReceived = true;
                observers.onRcvFirstIframe();
                break;
            case 6001:
                // The start offset is set back to zero on the player once. Because startTime is
                // then zero, a later 6001 event does nothing.
                if (startTime > 0f) {
                    //设置开始播放时间只重置一次
                    startTime = 0f;
                    vodPlayer.setStartTime(startTime);
                }
                break;
            case 2009: //分辨率变化
                long width = param.getInt("EVT_PARAM1");
                long height = param.getInt("EVT_PARAM2");
                // Frame area as a long, the same key selectBitrateIndex matches. For example,
                // 1920x1080 gives 2073600, which is reported to the selector.
                long resolution = width * height;
                observers.onResolutionChanged(width, height);
                if (resolutionSelector != null) {
                    resolutionSelector.reportResolution(resolution);
                }
                break;
            default:
                break;
        }
        // Every event reaches observers after the internal handling above, so a prepared event
        // already shows the updated status.
        observers.onPlayEvent(this, event, param);
        // Negative codes are errors. The player is stopped directly with the last image cleared,
        // not through stop(), so playRecord and the per-playback flags keep their values until the
        // next stop.
        if (event < 0) {
            vodPlayer.stopPlay(true);
            setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_ERROR);
            observers.onError(event, param.getString("EVT_MSG"));
        }
    }

    @Override
    public void onSurfaceAvailable(int width, int height) {
    }

    @Override
    public void pause() {
        TUIPlayerLog.v(TAG, "target pause");
        // Only a prepared player that has not ended, failed or stopped is paused now. Before
        // PREPARED the pause is deferred to the prepared event, and any pending auto play is
        // cancelled. An ended or stopped player stays so, and resumePlay() restarts it.
        if (status.compareTo(TUIVideoStatus.TUI_VIDEO_STATUS_PREPARED) >= 0
                && status.compareTo(TUIVideoStatus.TUI_VIDEO_STATUS_ENDED) < 0) {
            vodPlayer.pause();
            setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_PAUSED);
        } else {
            TUIPlayerLog.v(TAG, "player not playing, set to need paused");
            autoPlayPending = false;
            needPause = true;
        }
    }

    /**
     * Skips the preload when the same source is already started, loading, playing, paused or
     * failed. Otherwise it loads the source with auto play off, ready for a later startPlay.
     */
    @Override
    public void prePlay(TUIVideoSource model) {
        if (model == null) return;
        if (StrategyHelper.isSameSource(model, videoSource) && !isIdleOrStopped()) {
            TUIPlayerLog.v(TAG, "prePlay already target, jump prePlay");
        } else {
            startPlayback(model, true);
        }
    }

    @Override
    public void removePlayerObserver(PlayerObserver observer) {
        observers.removeObserver(observer);
    }

    /**
     * Restarts an idle, ended or stopped source without preloading. A source in START is not
     * prepared yet, so auto play is turned on and the prepared event resumes it. In any other
     * status it resumes now. Nothing happens when no source was ever set.
     */
    @Override
    public void resumePlay() {
        TUIPlayerLog.v(TAG, "target resumePlay");
        if (videoSource != null) {
            if (isIdleOrStopped()) {
                startPlayback(videoSource, false);
            } else if (status == TUIVideoStatus.TUI_VIDEO_STATUS_START) {
                startTimeMillis = System.currentTimeMillis();
                vodPlayer.setAutoPlay(true);
                autoPlayPending = true;
                needPause = false;
            } else {
                startTimeMillis = System.currentTimeMillis();
                vodPlayer.resume();
                setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_PLAYING);
            }
        }
    }

    /**
     * Observers are told about the seek right after it is requested, whatever the status.
     */
    @Override
    public void seekTo(float time) {
        vodPlayer.seek(time);
        observers.onSeek(time);
    }

    @Override
    public void selectTrack(int index) {
        vodPlayer.selectTrack(index);
    }

    @Override
    public void setAudioNormalization(float step) {
        TUIPlayerLog.v(TAG, "target setAudioNormalization, value: " + step + ",model:" + videoSource);
        playerAdapter.setAudioNormalization(step);
    }

    @Override
    public void setAudioPlayoutVolume(int volume) {
        vodPlayer.setAudioPlayoutVolume(volume);
    }

    @Override
    public void setBitrateIndex(int index) {
        vodPlayer.setBitrateIndex(index);
    }

    /**
     * Replaces the stored config, so later changes made by onGlobalResolutionChanged go to this
     * object.
     */
    @Override
    public void setConfig(TXVodPlayConfig config) {
        this.config = config;
        vodPlayer.setConfig(config);
    }

    @Override
    public void setDisplayView(TUIVideoRenderView view) {
        if (displayView != view) {
            TUIPlayerLog.v(TAG, "target setDisplayView:" + view);
            firstFrameRendered = false;
            vodPlayer.setPlayerView(view);
            displayView = view;
        } else {
            TUIPlayerLog.v(TAG, "target setDisplayView conflict");
        }
        view.setListener(this);
    }

    /**
     * Stored as well, because startPlayback applies the stored value to each new source.
     */
    @Override
    public void setLoop(boolean loop) {
        this.loop = loop;
        vodPlayer.setLoop(loop);
    }

    @Override
    public void setMirror(boolean mirror) {
        vodPlayer.setMirror(mirror);
    }

    @Override
    public void setMute(boolean mute) {
        vodPlayer.setMute(mute);
    }

    @Override
    public void setNetStatusHolder(NetStatusDispatcher dispatcher) {
        this.netStatusHolder = dispatcher;
    }

    @Override
    public void setPreloadFileInfo(TUIFileVideoInfo preload) {
        observers.onRecFileVideoInfo(preload);
    }

    @Override
    public void setRate(float rate) {
        vodPlayer.setRate(rate);
    }

    @Override
    public void setRenderMode(int mode) {
        vodPlayer.setRenderMode(mode);
    }

    @Override
    public void setRenderRotation(int rotation) {
        vodPlayer.setRenderRotation(rotation);
    }

    @Override
    public boolean setRequestAudioFocus(boolean focus) {
        return vodPlayer.setRequestAudioFocus(focus);
    }

    @Override
    public void setResolutionSelector(ResolutionSelector resolutionAdapter) {
        resolutionSelector = resolutionAdapter;
    }

    /**
     * Kept so the start offset is also reapplied in startPlayback.
     */
    @Override
    public void setStartTime(float startTime) {
        this.startTime = startTime;
        vodPlayer.setStartTime(startTime);
    }

    @Override
    public void setStringOption(String key, Object value) {
        vodPlayer.setStringOption(key, value);
    }

    @Override
    public void setSubtitleStyle(TXSubtitleRenderModel renderModel) {
        TUIPlayerLog.v(TAG, "target setSubtitleStyle, renderModel: " + renderModel + ",model:" + videoSource);
        vodPlayer.setSubtitleStyle(renderModel);
    }

    @Override
    public void setSubtitleView(TXSubtitleView view) {
        vodPlayer.setSubtitleView(view);
    }

    @Override
    public void setSurface(Surface surface) {
        TUIPlayerLog.v(TAG, "target setSurface");
        vodPlayer.setSurface(surface);
    }

    @Override
    public void setToken(String token) {
        vodPlayer.setToken(token);
    }

    @Override
    public void snapshot(TXLivePlayer.ITXSnapshotListener callback) {
        vodPlayer.snapshot(callback);
    }

    /**
     * For the same source: in START, preparation is already running, so only auto play is updated;
     * in PREPARED, resumePlay resumes it; in any other status, it is reloaded without preloading.
     * A different source always starts afresh.
     */
    @Override
    public void startPlay(TUIVideoSource model) {
        if (model == null) return;
        if (StrategyHelper.isSameSource(model, videoSource)) {
            String source = TextUtils.isEmpty(videoSource.videoURL) ? videoSource.fileid : videoSource.videoURL;
            //同个视频资源
            if (status == TUIVideoStatus.TUI_VIDEO_STATUS_START) {
                // autoPlayPending follows the model, so the prepared event resumes the player only
                // when the model asks for auto play.
                vodPlayer.setAutoPlay(model.isAutoPlay);
                autoPlayPending = model.isAutoPlay;
                needPause = false;
                startTimeMillis = System.currentTimeMillis();
                TUIPlayerLog.v(TAG, "player already handled start, just set auto play true" +
                        ",mStatus:" + status + ",video:" + source);
            } else if (status == TUIVideoStatus.TUI_VIDEO_STATUS_PREPARED) {
                TUIPlayerLog.v(TAG, "player is ready, resume player" +
                        ",mStatus:" + status + ",video:" + source);
                resumePlay();
            } else {
                TUIPlayerLog.v(TAG, "player video source is equal, but not start, replay it" +
                        ",mStatus:" + status + ",video:" + source);
                startPlayback(model, false);
            }
        } else {
            String videoURL = TextUtils.isEmpty(model.videoURL) ? model.fileid : model.videoURL;
            TUIPlayerLog.v(TAG, "start new video,because origin model is null ,or model not equal,old:" + videoSource + ",video:" + videoURL);
            startPlayback(model, false);
        }
    }

    @Override
    public void stop() {
        stop(true);
    }

    /**
     * Records the position unless the player is already stopped or within FRAME_TOLERANCE of the
     * end. The flags are then cleared, so the next source starts with no pending pause, resume or
     * resolution. stop(false) keeps the last image on screen.
     */
    @Override
    public void stop(boolean clearLastImg) {
        TUIPlayerLog.v(TAG, "target stop, needClearLastImg:" + clearLastImg);
        if (status != TUIVideoStatus.TUI_VIDEO_STATUS_STOPPED) {
            //记录停止播放的地方
            float currentPlayTime = getCurrentPlayTime();
            if ((getDuration() - currentPlayTime) > FRAME_TOLERANCE) {
                MediaInfo model = new MediaInfo();
                model.setPosition(currentPlayTime);
                playRecord = model;
            }
        }
        // The track-notifying RunOnce is replaced by one built without a runnable, until the next
        // start installs a new one.
        dispatcher = new RunOnce();
        // Playback speed goes back to normal, so a rate set for one video does not carry over to
        // the next.
        vodPlayer.setRate(1.0f);
        vodPlayer.stopPlay(clearLastImg);
        pendingResolution = -1;
        firstIframeReceived = false;
        firstFrameRendered = false;
        startTime = 0f;
        startTimeMillis = 0L;
        autoPlayPending = false;
        needPause = false;
        setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_STOPPED);
    }

    /**
     * Before PREPARED, or after an error or stop, the player has no bitrate list to choose from,
     * so the value is stored for the next prepared event. In the other statuses, including ENDED,
     * it is applied at once.
     */
    @Override
    public void switchResolution(long resolution) {
        if (status.compareTo(TUIVideoStatus.TUI_VIDEO_STATUS_PREPARED) < 0
                || status == TUIVideoStatus.TUI_VIDEO_STATUS_ERROR ||
                status == TUIVideoStatus.TUI_VIDEO_STATUS_STOPPED) {
            pendingResolution = resolution;
        } else {
            selectBitrateIndex(resolution);
        }
    }

    @Override
    public MediaInfo getResumeData() {
        return playRecord;
    }

    private void selectBitrateIndex(long resolution) {
        // A null bitrate list leaves the current bitrate unchanged.
        List<TXBitrateItem> bitrateItems = vodPlayer.getSupportedBitrates();
        if (bitrateItems != null) {
            int index = -1;
            for (TXBitrateItem item : bitrateItems) {
                // A resolution here is the frame area width * height, the same key the
                // resolution-change event reports. For example, 1280x720 matches 921600. The cast
                // makes the product long before multiplying, so it cannot overflow int. Nothing
                // changes when no item matches or the index is already active.
                if (resolution == (long) item.width * item.height) {
                    index = item.index;
                    break;
                }
            }
            if (index >= 0 && index != vodPlayer.getBitrateIndex()) {
                vodPlayer.setBitrateIndex(index);
            }
        }
    }

    /**
     * Registers each external subtitle of the model with the player. startPlayback calls this
     * after starting playback.
     */
    private void addExternalSubtitles(TUIVideoSource model) {
        if (model == null) {
            return;
        }
        List<TUISubtitleSource> exSubList = model.getExternalSubtitle();
        for (TUISubtitleSource source : exSubList) {
            vodPlayer.addSubtitleSource(source.getUrl(), source.getName(), source.getMimeType());
        }
    }

    /**
     * Each transition to PREPARED, PAUSED, PLAYING, LOADING, STOPPED or ENDED fires one observer
     * callback. IDLE, START and ERROR fire none here. ERROR is reported through onError instead.
     */
    private void setStatus(TUIVideoStatus status) {
        this.status = status;
        switch (status) {
            case TUI_VIDEO_STATUS_PREPARED:
                observers.onPlayPrepare();
                break;
            case TUI_VIDEO_STATUS_PAUSED:
                observers.onPlayPause();
                break;
            case TUI_VIDEO_STATUS_PLAYING:
                observers.onPlayBegin();
                break;
            case TUI_VIDEO_STATUS_LOADING:
                observers.onPlayLoading();
                break;
            case TUI_VIDEO_STATUS_STOPPED:
                observers.onPlayStop();
                break;
            case TUI_VIDEO_STATUS_ENDED:
                observers.onPlayEnd();
                // After a video ends, getResumeData returns null until another stop records a
                // position.
                playRecord = null;
                break;
            default:
                break;
        }
        TUIPlayerLog.v(TAG, "playerStatusChanged:" + status);
    }

    /**
     * Stops the previous playback while keeping its last image, then resets the status to IDLE
     * before configuring and starting the new source. When both videoURL and fileid are empty,
     * nothing starts and the status stays IDLE, yet the external subtitles are still added.
     */
    private void startPlayback(TUIVideoSource model, boolean isPreDownload) {
        if (model != null) {
            videoSource = model;
            if (!isPreDownload) {
                TUIPlayerLog.w(TAG, "[noPrePlay]player is play directly, jump prePlay:" + (TextUtils.isEmpty(videoSource.videoURL) ? videoSource.fileid : videoSource.videoURL));
            }
            TUIPlayerLog.w(TAG, "start target startPlay stop called" + model);
            stop(false);
            setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_IDLE);
            // Auto play is on only when this is not a preload and the model wants it. A preload
            // with isAutoPlay true still stays paused after preparing.
            vodPlayer.setAutoPlay((!isPreDownload) && model.isAutoPlay);
            vodPlayer.setLoop(loop);
            vodPlayer.setStartTime(startTime);
            // A non-empty pSign rules out URL playback and sends the request through the fileid
            // path with appid, fileid and pSign.
            boolean psignCheck = !TextUtils.isEmpty(model.pSign);
            if (psignCheck) {
                TUIPlayerLog.w(TAG, "startPlay " + model.fileid + ", this is a pSign video, url play is invalid, isPre:" + isPreDownload);
            }
            // The URL is used when present and no pSign is set. Otherwise the fileid is tried.
            if (!TextUtils.isEmpty(model.videoURL) && !psignCheck) {
                TUIPlayerLog.v(TAG, "startPlay " + model.videoURL + ", isPre:" + isPreDownload);
                resetDispatcher();
                vodPlayer.startVodPlay(model.videoURL);
                // The timer starts after the request, so the first-frame and play-cost logs
                // measure from this point.
                startTimeMillis = System.currentTimeMillis();
                setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_START);
            } else if (!TextUtils.isEmpty(model.fileid)) {
                TUIPlayerLog.v(TAG, "startPlay " + model.fileid + ", isPre:" + isPreDownload);
                resetDispatcher();
                vodPlayer.startVodPlay(new TXPlayInfoParams(model.appid,
                        model.fileid, model.pSign));
                startTimeMillis = System.currentTimeMillis();
                setStatus(TUIVideoStatus.TUI_VIDEO_STATUS_START);
            } else {
                TUIPlayerLog.w(TAG, "model's video source is all empty!start play failed!, model:" + videoSource);
            }
            addExternalSubtitles(model);
        } else {
            TUIPlayerLog.e(TAG, "startPlay receive a null model, invalid play, isPre:" + isPreDownload);
        }
    }

    /**
     * Only from PREPARED up to, but not including, ENDED does this run the current dispatcher,
     * which sends the track information to observers again.
     */
    @Override
    public void prepare() {
        if (status.compareTo(TUIVideoStatus.TUI_VIDEO_STATUS_PREPARED) >= 0
                && status.compareTo(TUIVideoStatus.TUI_VIDEO_STATUS_ENDED) < 0) {
            dispatcher.execute();
        }
    }
}
