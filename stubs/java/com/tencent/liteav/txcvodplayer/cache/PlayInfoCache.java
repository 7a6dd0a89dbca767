// Stand-in for the player SDK's play-info cache: no host or overlay key has been cached yet in a
// fresh process, so both lookups come back empty.
package com.tencent.liteav.txcvodplayer.cache;

import com.tencent.liteav.txcvodplayer.http.PlayInfoRequest;

import java.util.HashMap;
import java.util.Map;

public class PlayInfoCache {
    private static final PlayInfoCache sInstance = new PlayInfoCache();
    private final Map<String, PlayInfoRequest.OverlayKeyInfo> overlayKeys = new HashMap<>();
    private String cachedHost;

    public static PlayInfoCache getInstance() {
        return sInstance;
    }

    public synchronized String getCachedHost() {
        return cachedHost;
    }

    public synchronized PlayInfoRequest.OverlayKeyInfo getOverlayKeyInfo(int appId, String fileId) {
        return overlayKeys.get(appId + "/" + fileId);
    }
}
