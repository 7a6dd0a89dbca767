/*
 * Acts as a single PlayerObserver that a player can hold, forwarding every callback with its
 * arguments unchanged to each registered observer in the order added. Observers sit in a
 * CopyOnWriteArrayList, so each loop walks a snapshot: an observer that adds or removes observers
 * inside a callback does not disturb the current dispatch, and the change applies from the next
 * event. Registration ignores duplicates, so each observer gets one call per event.
 */
package com.tencent.qcloud.tuiplayer.core.observer;

import android.os.Bundle;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIFileVideoInfo;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.PlayerObserver;
import com.tencent.rtmp.TXTrackInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerObserverDispatcher extends PlayerObserver {
    /**
     * Public and mutable; adding to this list directly skips the duplicate check in addObserver.
     */
    public List<PlayerObserver> observers = new CopyOnWriteArrayList<>();

    public void addObserver(PlayerObserver obs) {
        if (!observers.contains(obs)) {
            observers.add(obs);
        }
    }

    // 判断是否包含了某个观察者
    public boolean hasObserver(PlayerObserver obs) {
        return observers.contains(obs);
    }

    public void removeObserver(PlayerObserver obs) {
        // Removing an observer that is not present leaves the list unchanged.
        observers.remove(obs);
    }

    @Override
    public void onError(int code, String msg) {
        // An exception thrown by one observer propagates out of the loop, and the observers after
        // it are not called for that event.
        for(PlayerObserver observer: observers){
            observer.onError(code, msg);
        }
    }

    @Override
    public void onFirstFrameRendered() {
        for(PlayerObserver observer: observers){
            observer.onFirstFrameRendered();
        }
    }

    @Override
    public void onPlayBegin() {
        for(PlayerObserver observer: observers){
            observer.onPlayBegin();
        }
    }

    @Override
    public void onPlayEnd() {
        for(PlayerObserver observer: observers){
            observer.onPlayEnd();
        }
    }

    @Override
    public void onPlayEvent(ITUIPlayer player, int evtId, Bundle params) {
        // The originating player is passed through as received, the only callback here that
        // carries it.
        for(PlayerObserver observer: observers){
            observer.onPlayEvent(player,evtId, params);
        }
    }

    @Override
    public void onPlayLoading() {
        for(PlayerObserver observer: observers){
            observer.onPlayLoading();
        }
    }

    @Override
    public void onPlayLoadingEnd() {
        for(PlayerObserver observer: observers){
            observer.onPlayLoadingEnd();
        }
    }

    @Override
    public void onPlayPause() {
        for(PlayerObserver observer: observers){
            observer.onPlayPause();
        }
    }

    @Override
    public void onPlayPrepare() {
        for(PlayerObserver observer: observers){
            observer.onPlayPrepare();
        }
    }

    @Override
    public void onPlayProgress(long current, long total, long playable) {
        for(PlayerObserver observer: observers){
            observer.onPlayProgress(current, total, playable);
        }
    }

    @Override
    public void onPlayStop() {
        for(PlayerObserver observer: observers){
            observer.onPlayStop();
        }
    }

    @Override
    public void onRcvFirstIframe() {
        for(PlayerObserver observer: observers){
            observer.onRcvFirstIframe();
        }
    }

    @Override
    public void onRcvSubTitleTrackInformation(List<TXTrackInfo> list) {
        for(PlayerObserver observer: observers){
            observer.onRcvSubTitleTrackInformation(list);
        }
    }

    @Override
    public void onRcvTrackInformation(List<TXTrackInfo> list) {
        for(PlayerObserver observer: observers){
            observer.onRcvTrackInformation(list);
        }
    }

    @Override
    public void onRecFileVideoInfo(TUIFileVideoInfo tuiFileVideoInfo) {
        for(PlayerObserver observer: observers){
            observer.onRecFileVideoInfo(tuiFileVideoInfo);
        }
    }

    @Override
    public void onResolutionChanged(long width, long height) {
        for(PlayerObserver observer: observers){
            observer.onResolutionChanged(width, height);
        }
    }

    @Override
    public void onSeek(float position) {
        for(PlayerObserver observer: observers){
            observer.onSeek(position);
        }
    }

    /**
     * Drops every observer; events arriving afterwards reach no one until observers are added
     * again.
     */
    public void clearObservers() {
        observers.clear();
    }
}
