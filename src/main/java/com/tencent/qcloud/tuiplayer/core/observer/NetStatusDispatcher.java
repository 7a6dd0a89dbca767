/*
 * Fans each network-status bundle out to the registered listeners, calling them synchronously in
 * registration order on the dispatching thread. It also binds itself as the net-status holder of
 * one player at a time.
 */
package com.tencent.qcloud.tuiplayer.core.observer;

import android.os.Bundle;

import com.tencent.qcloud.tuiplayer.core.api.NetStatusListener;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;

import java.util.ArrayList;
import java.util.List;

public class NetStatusDispatcher {
    private final List<NetStatusListener> listeners = new ArrayList<>();
    private ITUIPlayer                    player;

    public void setPlayer(ITUIPlayer player) {
        // Clears the previous player's holder before binding the new one, so only one player
        // references this dispatcher.
        if (this.player != null) {
            this.player.setNetStatusHolder(null);
        }

        player.setNetStatusHolder(this);
        this.player = player;
    }

    public void removeListener(NetStatusListener obs) {
        listeners.remove(obs);
    }

    public void dispatchNetStatus(TUIVideoSource source, Bundle bundle) {
        for (NetStatusListener listener : listeners) {
            listener.onPlayerNetStatus(source, bundle);
        }
    }

    public void addListener(NetStatusListener obs) {
        // Duplicates, judged by equals, are ignored, so each listener gets one call per dispatch.
        if (!listeners.contains(obs)) {
            listeners.add(obs);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }
}
