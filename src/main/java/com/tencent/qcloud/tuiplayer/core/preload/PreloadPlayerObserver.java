/*
 * Watches a player's events and, on event 2008, runs each registered preload condition that
 * matches that event. After that event it also drops any condition that reports itself enabled.
 * setPlayer moves the observer's registration from one registry to another.
 */
package com.tencent.qcloud.tuiplayer.core.preload;

import android.os.Bundle;

import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.PlayerObserver;
import com.tencent.qcloud.tuiplayer.core.observer.PlayerObserverRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PreloadPlayerObserver extends PlayerObserver {
    private PlayerObserverRegistry player;

    /**
     * addCondition skips a condition the list already contains (by equals), so each condition is
     * held once.
     */
    private final List<PreloadCondition> conditions = new ArrayList<>();

    public void addCondition(PreloadCondition condition) {
        if (!conditions.contains(condition)) {
            conditions.add(condition);
        }
    }

    @Override
    public void onPlayEvent(ITUIPlayer player, int event, Bundle params) {
        super.onPlayEvent(player, event, params);
        if (event == 2008) {
            // An explicit iterator lets conditions be removed during the pass without a
            // ConcurrentModificationException.
            Iterator<PreloadCondition> iterator = conditions.listIterator();
            while (iterator.hasNext()) {
                PreloadCondition condition = iterator.next();
                if (condition.matches(2008)) {
                    condition.handle(2008);
                }
                // An enabled condition gets no later events unless addCondition registers it again.
                if (condition.isEnabled()) {
                    iterator.remove();
                }
            }
        }
    }

    public void setPlayer(PlayerObserverRegistry tuiPlayer) {
        // Passing a new registry, or null, unregisters this observer from the old one first, so it
        // is never registered with two at once.
        if (this.player != tuiPlayer) {
            if (this.player != null) {
                this.player.removePlayerObserver(this);
            }
            this.player = tuiPlayer;
            if (tuiPlayer != null) {
                tuiPlayer.addPlayerObserver(this);
            }
        }else{
            // Same registry passed again: remove then add registers this observer once more
            // instead of twice; a null passed twice does nothing.
            if (this.player != null) {
                this.player.removePlayerObserver(this);
                this.player.addPlayerObserver(this);
            }
        }
    }
}
