/*
 * Immutable pair of a WebVTT url and an image url list, both fixed in the constructor.
 */
package com.tencent.qcloud.tuiplayer.core.api.model;

import java.util.ArrayList;

/**
 * 雪碧图信息：WebVTT 描述文件地址和图片地址列表
 */
public class TUIImageSpriteInfo {
    private final String webVttUrl;
    private final ArrayList<String> imageUrls;

    public TUIImageSpriteInfo(String webVttUrl, ArrayList<String> imageUrls) {
        this.webVttUrl = webVttUrl;
        // The caller's list reference is kept as given.
        this.imageUrls = imageUrls;
    }
}
