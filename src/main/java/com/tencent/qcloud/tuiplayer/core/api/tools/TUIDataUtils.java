/*
 * Copies video sources field by field into new DefaultVideoSource objects. The copy is shallow:
 * extInfo and the video config object are shared with the source, while the subtitle list is a new
 * list holding the same subtitle entries.
 */
package com.tencent.qcloud.tuiplayer.core.api.tools;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.model.DefaultVideoSource;

import java.util.ArrayList;
import java.util.List;

public class TUIDataUtils {

  /**
   * A null model throws NullPointerException on the first field read. Only members declared on
   * TUIVideoSource are copied, so extra state in a subclass of the source is not carried over.
   */
  public static TUIVideoSource copyModel(TUIVideoSource model) {
    TUIVideoSource newModel = new DefaultVideoSource();
    newModel.videoURL = model.videoURL;
    newModel.coverPictureUrl = model.coverPictureUrl;
    newModel.duration = model.duration;
    newModel.appid = model.appid;
    newModel.fileid = model.fileid;
    newModel.pSign = model.pSign;
    newModel.isAutoPlay = model.isAutoPlay;
    newModel.extViewType = model.extViewType;
    newModel.extInfo = model.extInfo;
    newModel.setExternalSubtitle(model.getExternalSubtitle());
    newModel.setVideoConfig(model.getVideoConfig());
    return newModel;
  }

  /**
   * A null input gives an empty list, and a null element inside the list fails in copyModel.
   */
  public static List<TUIVideoSource> copyModels(List<TUIVideoSource> videoSources) {
    List<TUIVideoSource> list = new ArrayList<>();
    if (videoSources != null) {
      for (int i = 0; i < videoSources.size(); i++) {
        list.add(TUIDataUtils.copyModel(videoSources.get(i)));
      }
    }
    return list;
  }
}
