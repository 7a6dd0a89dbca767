/*
 * Abstract base for player event callbacks. Every method has an empty body, so a subclass
 * overrides only the events it cares about and the rest are ignored. It declares no abstract
 * method but is abstract, so it must be subclassed rather than created directly; TUIBaseLayer
 * extends it so that a layer can be registered as a controller's observer.
 */
package com.tencent.qcloud.tuiplayer.core.api.ui.player;

import android.os.Bundle;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIFileVideoInfo;
import com.tencent.rtmp.TXTrackInfo;

import java.util.List;

/**
 * onPlayEvent is the only callback that passes the ITUIPlayer itself, along with the raw event
 * code and its Bundle of parameters.
 */
public abstract class PlayerObserver {

  /**
   * 准备播放
   */
  public void onPlayPrepare() {

  }

  /**
   * 开始播放
   */
  public void onPlayBegin() {

  }

  /**
   * 播放暂停
   */
  public void onPlayPause() {

  }

  /**
   * 播放进度变化
   */
  public void onPlayProgress(long playedTime, long totalDuration, long playableTime) {
  }

  /**
   * Seek完成
   */
  public void onSeek(float offsetMS) {
  }

  /**
   * 开始缓冲数据
   */
  public void onPlayLoading() {

  }

  /**
   * 结束缓冲数据
   */
  public void onPlayLoadingEnd() {

  }

  /**
   * 播放结束
   */
  public void onPlayEnd() {

  }

  /**
   * 播放停止
   */
  public void onPlayStop() {

  }

  /**
   * 播放分辨率改变
   */
  public void onResolutionChanged(long width, long height) {

  }

  /**
   * 播放事件改变
   */
  public void onPlayEvent(ITUIPlayer player, int event, Bundle param) {

  }

  /**
   * 首帧画面回调
   */
  public void onFirstFrameRendered() {

  }

  /**
   * 接收到视频首个关键帧
   */
  public void onRcvFirstIframe() {

  }

  /**
   * 错误回调
   */
  public void onError(int code, String msg) {

  }

  /**
   * 接收内嵌轨道信息回调
   */
  public void onRcvTrackInformation(List<TXTrackInfo> trackInfo) {
  }

  /**
   * 接收内嵌字幕信息回调
   */
  public void onRcvSubTitleTrackInformation(List<TXTrackInfo> subTitleTrackInfo) {

  }

  /**
   * 点播本地文件信息回调
   */
  public void onRecFileVideoInfo(TUIFileVideoInfo fileVideoInfo) {

  }
}
