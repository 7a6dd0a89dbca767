// Stand-in for the player module's (Tencent LiteAV SuperPlayer demo) VideoDataMgr: holds the
// listener for video-info lists; the stand-in fetches no such lists.
package com.tencent.liteav.demo.player.expand.model;

import com.tencent.liteav.demo.vodcommon.entity.VideoModel;

import java.util.List;

public class VideoDataMgr {
    private static final VideoDataMgr sInstance = new VideoDataMgr();
    private GetVideoInfoListListener mListener;

    public interface GetVideoInfoListListener {
        void onGetVideoInfoList(List<VideoModel> videoModelList);
    }

    public static VideoDataMgr getInstance() {
        return sInstance;
    }

    public void setGetVideoInfoListListener(GetVideoInfoListListener listener) {
        mListener = listener;
    }
}
