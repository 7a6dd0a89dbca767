/*
 * Immutable value passing one external subtitle track's address, display name and MIME type to the
 * player. The constructor stores the three arguments as given and checks none of them.
 */
package com.tencent.qcloud.tuiplayer.core.api.model;

/**
 * 外挂字幕：地址、名称和 MIME 类型
 */
public class TUISubtitleSource {
    private final String url;
    private final String name;
    private final String mimeType;

    public TUISubtitleSource(String url, String name, String mimeType) {
        this.url = url;
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }
}
