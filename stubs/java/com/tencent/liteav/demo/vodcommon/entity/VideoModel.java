// Stand-in for the player module's (Tencent LiteAV SuperPlayer demo) VideoModel: a video's url.
package com.tencent.liteav.demo.vodcommon.entity;

public class VideoModel {
    public String videoURL;
}
