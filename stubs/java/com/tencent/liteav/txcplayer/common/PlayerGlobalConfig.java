// Stand-in for the player SDK's global config: the play-info hosts to ask first (a setting, so a
// run can point the fetcher at this machine).
package com.tencent.liteav.txcplayer.common;

import java.util.ArrayList;
import java.util.List;

public class PlayerGlobalConfig {
    private static final List<String> sPlayInfoHosts = new ArrayList<>();

    public static synchronized List<String> getPlayInfoHosts() {
        return new ArrayList<>(sPlayInfoHosts);
    }

    public static synchronized void setPlayInfoHosts(List<String> hosts) {
        sPlayInfoHosts.clear();
        if (hosts != null) {
            sPlayInfoHosts.addAll(hosts);
        }
    }
}
