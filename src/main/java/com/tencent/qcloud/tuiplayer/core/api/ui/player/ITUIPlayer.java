/*
 * Declares the player contract used by the UI layer. It covers loading and controlling a
 * TUIVideoSource, rendering to a Surface or a TUIVideoRenderView, bitrate and resolution choice,
 * audio and subtitle tracks, volume and mute, snapshots and TRTC attachment. PlayerObserver
 * instances are registered and removed through addPlayerObserver and removePlayerObserver. The
 * interface extends GlobalConfigListener, so each implementation must also handle changes to the
 * global PlayerConfigManager and to the global resolution.
 */
package com.tencent.qcloud.tuiplayer.core.api.ui.player;

import android.view.Surface;

import androidx.annotation.NonNull;

import com.tencent.liteav.txcplayer.model.TXSubtitleRenderModel;
import com.tencent.qcloud.tuiplayer.core.api.anno.TUIRenderModeParam;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIFileVideoInfo;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIPlayerBitrateItem;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIVideoRenderView;
import com.tencent.qcloud.tuiplayer.core.config.GlobalConfigListener;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.config.ResolutionSelector;
import com.tencent.qcloud.tuiplayer.core.observer.NetStatusDispatcher;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXTrackInfo;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.ui.TXSubtitleView;

import java.util.List;

public interface ITUIPlayer extends GlobalConfigListener {

  void prePlay(TUIVideoSource model);

  void startPlay(TUIVideoSource model);

  void pause();

  void resumePlay();

  void stop();

  void stop(boolean clearLastImg);

  void setAudioPlayoutVolume(int volume);

  void setConfig(TXVodPlayConfig vodPlayConfig);

  TXVodPlayConfig getConfig();

  void setSurface(Surface surface);

  boolean isPlaying();

  void setMirror(boolean isMirror);

  void switchResolution(long playerResolution);

  void setRate(float rate);

  void setDisplayView(TUIVideoRenderView videoView);

  void setBitrateIndex(int index);

  float getPlayableDuration();

  float getCurrentPlayTime();

  float getDuration();

  boolean isLoop();

  void setLoop(boolean loop);

  void seekTo(float pos);

  void setStartTime(float startTime);

  float getCurrentPlaybackTime();

  float getBufferDuration();

  void setMute(boolean mute);

  void setRenderRotation(int rotation);

  int getBitrateIndex();

  List<TUIPlayerBitrateItem> getSupportResolution();

  int getWidth();

  int getHeight();

  boolean enableHardwareDecode(boolean enable);

  void snapshot(TXLivePlayer.ITXSnapshotListener listener);

  void setRenderMode(@TUIRenderModeParam int renderMode);

  void setToken(String token);

  void setAudioNormalization(float volumeLevel);

  boolean setRequestAudioFocus(boolean focus);

  void setPreloadFileInfo(TUIFileVideoInfo fileVideoInfo);

  /**
   * The TRTC instance is typed as a plain Object, so this interface names no TRTC type in its
   * signature; detachTRTC is the paired call.
   */
  void attachTRTC(Object trtcCloudImpl);

  void detachTRTC();

  void addPlayerObserver(PlayerObserver observer);

  void removePlayerObserver(PlayerObserver observer);

  /**
   * path and name must not be null; mimeType may be.
   */
  void addSubtitleSource(@NonNull String path, @NonNull String name, String mimeType);

  void setSubtitleStyle(TXSubtitleRenderModel model);

  void setSubtitleView(TXSubtitleView subtitleView);

  void selectTrack(int index);

  void deselectTrack(int index);

  List<TXTrackInfo> getAudioTrackInfo();

  List<TXTrackInfo> getSubtitleTrackInfo();

  void setStringOption(String key, Object value);

  void setResolutionSelector(ResolutionSelector selector);

  void setNetStatusHolder(NetStatusDispatcher netStatusHolder);

  /**
   * Redeclared from GlobalConfigListener, so every ITUIPlayer implementation must also act as a
   * listener for the global config and the global resolution.
   */
  @Override
  void onGlobalConfigChanged(PlayerConfigManager config);

  @Override
  void onGlobalResolutionChanged(long resolution);
}
