/*
 * Describes one video to play: its video URL and cover URL, duration, appid, fileid, pSign, an
 * auto-play flag that defaults to true, an extension view type and payload, a list of external
 * subtitles and a per-video player config.
 */
package com.tencent.qcloud.tuiplayer.core.api.model;

import java.util.ArrayList;
import java.util.List;

public class TUIVideoSource {
  public String videoURL;
  public String coverPictureUrl;
  public int duration;
  public int appid;
  public String fileid;
  public String pSign;
  public boolean isAutoPlay = true;
  public int extViewType = -1;
  public Object extInfo = new Object();
  private final List<TUISubtitleSource> mExternalSubtitleList = new ArrayList<>();

  private TUIPlayerVideoConfig mVideoConfig = new TUIPlayerVideoConfig();

  public List<TUISubtitleSource> getExternalSubtitle() {
    return mExternalSubtitleList;
  }

  /**
   * Copies the entries into the list this object owns instead of keeping the caller's list, so
   * later changes to the argument are not seen here; null just empties the list.
   */
  public void setExternalSubtitle(List<TUISubtitleSource> list) {
    mExternalSubtitleList.clear();
    if (list != null) {
      mExternalSubtitleList.addAll(list);
    }
  }

  /**
   * Creates a default config again if setVideoConfig was given null, so callers of this getter
   * never receive null.
   */
  public final TUIPlayerVideoConfig getVideoConfig() {
    if (mVideoConfig == null) {
      mVideoConfig = new TUIPlayerVideoConfig();
    }
    return mVideoConfig;
  }

  public final void setVideoConfig(TUIPlayerVideoConfig videoConfig) {
    this.mVideoConfig = videoConfig;
  }

  public void setExtInfoAndNotify(Object extInfo) {
    this.extInfo = extInfo;
  }
}
