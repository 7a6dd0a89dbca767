// Stand-in for the player SDK's play source: a URL, or app id + file id (+ pSign).
package com.tencent.rtmp;

/**
 * The URL constructor leaves app id 0, file id and pSign null; the other leaves the URL null.
 */
public class TXPlayInfoParams {
    private final String url;
    private final int appId;
    private final String fileId;
    private final String pSign;
    private int mediaType;

    public TXPlayInfoParams(String url) {
        this.url = url;
        this.appId = 0;
        this.fileId = null;
        this.pSign = null;
    }

    public TXPlayInfoParams(int appId, String fileId, String pSign) {
        this.url = null;
        this.appId = appId;
        this.fileId = fileId;
        this.pSign = pSign;
    }

    public String getUrl() {
        return url;
    }

    public int getAppId() {
        return appId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getPSign() {
        return pSign;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }
}
