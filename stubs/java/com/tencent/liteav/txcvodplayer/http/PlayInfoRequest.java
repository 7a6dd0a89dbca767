// Stand-in for the player SDK's play-info request state: the file asked for, the candidate hosts
// and the one being tried, and the overlay key sent with signed (pSign) requests.
package com.tencent.liteav.txcvodplayer.http;

import com.tencent.rtmp.TXPlayInfoParams;

import java.util.List;

public class PlayInfoRequest {
    /** When set, only this host is asked. */
    public static String customHost;
    /** Asked after the configured and cached hosts; mapped to this machine in stubs/hosts. */
    public static final String[] DEFAULT_HOSTS = {"playinfo.vod.stub"};

    public final TXPlayInfoParams playInfoParams;
    public List<String> hostList;
    public int hostIndex;
    public OverlayKeyInfo overlayKeyInfo;

    public PlayInfoRequest(TXPlayInfoParams playInfoParams) {
        this.playInfoParams = playInfoParams;
    }

    /**
     * Whether another host is left to try. The fetch itself moves hostIndex on when it builds the
     * next URL.
     */
    public boolean switchHost() {
        return hostList != null && hostIndex + 1 < hostList.size();
    }

    public static class OverlayKeyInfo {
        public String overlayKey;
        public String overlayIv;
        public String cipheredOverlayKey;
        public String cipheredOverlayIv;
    }
}
