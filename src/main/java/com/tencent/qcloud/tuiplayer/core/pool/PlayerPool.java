/*
 * Keeps at most maxSize players keyed by video key, using the LinkedHashMap insertion order as a
 * least-recently-obtained order. obtainPlayer reuses or creates a player and moves it to the tail;
 * when the pool is full it stops the head entry and hands it to the listener before creating the
 * new one. Every access runs under one lock, including the listener's createPlayer and
 * recyclePlayer calls.
 */
package com.tencent.qcloud.tuiplayer.core.pool;

import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 播放器池，用以管理播放器生命周期，请注意lock锁
 */
public class PlayerPool {
    private final LinkedHashMap<String, ITUIPlayer> players  = new LinkedHashMap<>();
    private final PlayerPoolListener                listener;
    private int                                     maxSize  = 2; // 最大capacity值
    private final Object                            lock     = new Object();

    public PlayerPool(PlayerPoolListener listener) {
        this.listener = listener;
    }

    /**
     * 销毁时释放所有播放器资源
     */
    public void releaseAll() {
        synchronized (lock) {
            for (ITUIPlayer player : players.values()) {
                if (player != null) {
                    player.stop();
                }
            }
            // Each player is stopped before the map is cleared; the listener is not told about
            // these players.
            players.clear();
        }
    }

    /**
     * 获取播放器
     * 
     * @param playKey 视频标识
     * @return 当前状态的播放器
     */
    public ITUIPlayer getPlayer(String playKey) {
        synchronized (lock) {
            // Plain lookup: unlike obtainPlayer it neither creates a player nor moves the entry to
            // the tail.
            return players.get(playKey);
        }
    }

    /**
     * 按需扩容
     * 
     * @param key 视频key
     * @return 播放器
     */
    public ITUIPlayer obtainPlayer(String key) {
        synchronized (lock) {
            ITUIPlayer player = players.get(key);
            if (player == null) {
                // With maxSize 2 and keys A, B held, obtaining C evicts A and leaves B, C;
                // obtaining B then reorders to C, B, so a later D evicts C.
                if (players.size() >= maxSize) {
                    Iterator<Map.Entry<String, ITUIPlayer>> iterator = players.entrySet().iterator();
                    Map.Entry<String, ITUIPlayer> entry = iterator.next();
                    // 回收最前边的
                    if (entry != null && entry.getValue() != null) {
                        entry.getValue().stop();
                        listener.recyclePlayer(entry.getKey(), entry.getValue());
                    }

                    iterator.remove();
                    TUIPlayerLog.v("TUIPlayerEngine", "player recycle:" + key);
                }

                player = createPlayer(key);
                players.put(key, player);
            } else {
                // 请求哪个播放器就将其放到队尾标识为最新
                players.remove(key);
                players.put(key, player);
                TUIPlayerLog.v("TUIPlayerEngine", "player update index:" + key);
            }

            return player;
        }
    }

    /**
     * 停止指定播放器的活动
     * 
     * @param key 视频标识
     */
    public void removePlayer(String key) {
        synchronized (lock) {
            ITUIPlayer player = players.get(key);
            if (player != null) {
                // Stops and drops the player without calling the listener's recyclePlayer, unlike
                // eviction in obtainPlayer.
                player.stop();
                players.remove(key);
            }
        }
    }

    // 生成播放器
    private ITUIPlayer createPlayer(String key) {
        TUIPlayerLog.v("TUIPlayerEngine", "player create:" + key);
        return listener.createPlayer(key);
    }
}
