/*
 * Calls setAudioNormalization on a TXVodPlayer through reflection, looking it up on the player's
 * runtime class, so a player class without that method only logs an error instead of failing.
 */
package com.tencent.qcloud.tuiplayer.core.impl.adapter;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.rtmp.TXVodPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PlayerAdapter {

    private final TXVodPlayer player;

    public PlayerAdapter(TXVodPlayer player) {
        this.player = player;
    }

    public void setAudioNormalization(float rate) {
        try {
            // getDeclaredMethod searches only the runtime class itself, so a method inherited from
            // a superclass counts as missing.
            Method method = player.getClass().getDeclaredMethod("setAudioNormalization", float.class);
            method.setAccessible(true);
            method.invoke(player, rate);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LiteavLog.e("TUIVodVersionAdapterProxy", "setAudioNormalization called failed, this method may not exists in sdk, error:" + e);
        }
    }
}
