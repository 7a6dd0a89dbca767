package com.tencent.qcloud.tuiplayer.core.tools;

import android.text.TextUtils;

public class UrlUtils {
    /**
     * True for a live stream URL (RTMP, WebRTC or HTTP-FLV). Matching is a case-sensitive prefix
     * check. Null or empty URLs are never live.
     */
    public static boolean isLiveUrl(String url) {
        return isRtmpUrl(url) || isWebrtcUrl(url) || isHttpFlv(url);
    }

    private static boolean isRtmpUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("rtmp");
    }

    private static boolean isWebrtcUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("webrtc");
    }

    private static boolean isHttpFlv(String url) {
        // ".flv" may appear anywhere in the URL, including the query string.
        return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://")) && url.contains(".flv");
    }
}
