/*
 * Holds the active strategy, a global resolution and the last reported resolution, and combines
 * them with each playlist item's own values to build a player's TXVodPlayConfig. configVodPlayer
 * attaches a ConfigResolutionSelector, so the player can later ask resolveResolution and report
 * values back through reportResolution. It also registers the player as a listener.
 * switchResolution either stores the global value and broadcasts onGlobalResolutionChanged, or
 * applies a per-item value to the pooled player and records it on the item. setStrategy broadcasts
 * onGlobalConfigChanged. Every access to the listener list is synchronized on that list.
 */
package com.tencent.qcloud.tuiplayer.core.config;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.qcloud.tuiplayer.core.TUIPlayerCore;
import com.tencent.qcloud.tuiplayer.core.api.PlayerBridge;
import com.tencent.qcloud.tuiplayer.core.api.TUIVideoStrategy;
import com.tencent.qcloud.tuiplayer.core.api.common.TUIConstants;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIPlayerVideoConfig;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;
import com.tencent.qcloud.tuiplayer.core.pool.PlayerPool;
import com.tencent.qcloud.tuiplayer.core.preload.PreloadTaskList;
import com.tencent.qcloud.tuiplayer.core.state.LongHolder;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;
import com.tencent.rtmp.TXVodPlayConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerConfigManager {
    private static final String TAG = "TUIPlayerConfigManager";

    private TUIVideoStrategy strategy;

    private final List<GlobalConfigListener> listeners = new ArrayList<>();
    /**
     * The value -1 means unset. resolveResolution and shouldUseAutoBitrate skip any value that is
     * not positive, so switching the global resolution to zero or a negative value removes it from
     * the lookup.
     */
    private long globalResolution = -1;
    /**
     * Holds the last positive resolution reported while auto bitrate was enabled. Nothing in this
     * class clears it, so once set it takes auto bitrate out of effect for every later configured
     * item.
     */
    private final LongHolder reportedResolution;
    private final PlayerPool playerPool;
    private final PlayerBridge bridge;
    private final PreloadTaskList playlist;


    public PlayerConfigManager(TUIVideoStrategy strategy, PreloadTaskList playlist, PlayerBridge bridge, PlayerPool playerPool) {
        // The listener list is already created by its field initializer and is still empty here,
        // so this first notification reaches no one.
        setStrategy(strategy);
        this.reportedResolution = new LongHolder();
        this.playlist = playlist;
        this.bridge = bridge;
        this.playerPool = playerPool;
    }

    /**
     * Replaces the strategy wholesale and tells each listener. Values already written into players
     * by configVodPlayer are not rewritten here. Later calls to resolveResolution,
     * shouldUseAutoBitrate and reportResolution read the new flags.
     */
    public void setStrategy(TUIVideoStrategy strategy) {
        LiteavLog.i(TAG, "set strategy :" + strategy);
        this.strategy = strategy;
        notifyStrategyChanged();
    }

    public void reportResolution(long resolution) {
        // A resolution is kept only when auto bitrate is on and the value is positive.
        if (strategy.mEnableAutoBitrate && resolution > 0) {
            reportedResolution.setValue(resolution);
        }
    }

    /**
     * The first positive value wins, in this order: the item's own resolution (set by a per-item
     * switch), the global resolution, the source's preferred resolution, the reported resolution
     * when auto bitrate is on, then the strategy default. E.g. with item 0 and global 720, the
     * result is 720.
     */
    public long resolveResolution(PlaylistItem item) {
        TUIVideoSource videoSource = item.getSource();
        long itemResolution = item.getItemResolution();
        if (itemResolution > 0) {
            return itemResolution;
        }
        if (globalResolution > 0) {
            return globalResolution;
        }
        if (videoSource.getVideoConfig().getPreferredResolution() > 0) {
            return videoSource.getVideoConfig().getPreferredResolution();
        }
        if (strategy.mEnableAutoBitrate) {
            if (reportedResolution.getValue() > 0) {
                return reportedResolution.getValue();
            }
        }
        // This is also reached when auto bitrate is on but nothing has been reported yet. In that
        // case shouldUseAutoBitrate is true, so configVodPlayer pairs this default with bitrate
        // index -1.
        return strategy.mPreferredResolution;
    }

    public boolean hasResolution(PlaylistItem item) {
        return item.getItemResolution() > 0;
    }

    /**
     * Builds on the player's current config, or on a fresh one when that is null, and fills it
     * from the strategy and the item's source. It hands the config back through setConfig and
     * registers the player for global changes. Because addListener ignores a listener already
     * present, calling this again for the same player does not duplicate callbacks.
     */
    public void configVodPlayer(ITUIPlayer player, PlaylistItem item) {
        TXVodPlayConfig playConfig = player.getConfig();
        if (playConfig == null) {
            playConfig = new TXVodPlayConfig();
        }

        player.setResolutionSelector(new ConfigResolutionSelector(item, this));
        playConfig.setProgressInterval(strategy.mProgressInterval);
        long resolution = resolveResolution(item);
        playConfig.setPreferredResolution(resolution);
        playConfig.setSmoothSwitchBitrate(true);

        TUIPlayerVideoConfig videoConfig = item.getSource().getVideoConfig();
        // The max buffer size is overridden only when the strategy value is positive; otherwise
        // the config keeps whatever it already had.
        if (strategy.mMaxBufferSize > 0) {
            playConfig.setMaxBufferSize(strategy.mMaxBufferSize);
        }
        // A positive preload size on the source wins over the strategy; for example, a source
        // value of 0 falls back to the strategy's value.
        if (videoConfig.getPreloadBufferSizeInMB() > 0) {
            playConfig.setMaxPreloadSize(videoConfig.getPreloadBufferSizeInMB());
        } else {
            playConfig.setMaxPreloadSize(strategy.mPreloadBufferSizeInMB);
        }
        // The preferred resolution has already been set above, so in the auto case the player gets
        // both the strategy default and index -1.
        if (shouldUseAutoBitrate(item)) {
            // -1 表示自适应码率
            player.setBitrateIndex(-1);
        }
        playConfig.setMediaType(strategy.mMediaType);
        playConfig.setEnableAccurateSeek(strategy.mEnableAccurateSeek);
        // Both maps are rebuilt on every call; the SDK version string is nested under the
        // VOD_KEY_CUSTOM_DATA key.
        Map<String, Object> extInfoMap = new HashMap<String, Object>();
        Map<String, String> configMap = new HashMap<String, String>();
        configMap.put("tui_sdk_version", TUIPlayerCore.getSDKVersionStr());
        extInfoMap.put("VOD_KEY_CUSTOM_DATA", configMap);
        playConfig.setExtInfo(extInfoMap);
        player.setConfig(playConfig);
        player.setAudioNormalization(strategy.mAudioNormalization);
        player.setRenderMode(strategy.mRenderMode);
        addListener(player);
        LiteavLog.i(TAG, "configVodPlayer setResolution :" + resolution);
    }

    public void removeListener(GlobalConfigListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public TUIVideoStrategy getStrategy() {
        return strategy;
    }

    /**
     * Listeners are called in registration order while the lock is held. A listener must not add
     * or remove listeners from inside the callback, because the list is being iterated at that
     * moment.
     */
    public void notifyStrategyChanged() {
        synchronized (listeners) {
            TUIPlayerLog.v(TAG, "notifyStrategyChanged:" + strategy);
            for (GlobalConfigListener listener : listeners) {
                listener.onGlobalConfigChanged(this);
            }
        }
    }

    /**
     * True only when no item, global or source resolution is set, auto bitrate is on, and no
     * resolution has been reported yet. In every other case resolveResolution returns a concrete
     * value.
     */
    public boolean shouldUseAutoBitrate(PlaylistItem item) {
        boolean shouldUseAutoBitrate = true;
        TUIVideoSource videoSource = item.getSource();
        if (item.getItemResolution() > 0) {
            shouldUseAutoBitrate = false;
        } else if (globalResolution > 0) {
            shouldUseAutoBitrate = false;
        } else if (videoSource.getVideoConfig().getPreferredResolution() > 0) {
            shouldUseAutoBitrate = false;
        }
        // This block can only clear the flag, never set it back. For example, item 0, global -1,
        // source 0, auto bitrate on and nothing reported gives true; adding a reported 540 gives
        // false.
        if (!strategy.mEnableAutoBitrate) {
            shouldUseAutoBitrate = false;
        } else if (reportedResolution.getValue() > 0) {
            shouldUseAutoBitrate = false;
        }
        return shouldUseAutoBitrate;
    }

    // index为-1时全局切换，为-2时切换当前播放项，否则切换指定位置的项
    public boolean switchResolution(long resolution, int index) {
        TUIPlayerLog.v(TAG, "switchResolution:" + resolution + ",switchType:" + index);
        boolean res = true;
        // The global value is only stored and broadcast, not pushed into any player here. Items
        // without their own resolution pick it up through resolveResolution the next time they are
        // resolved.
        if (index == TUIConstants.TUIResolutionType.GLOBAL) {
            this.globalResolution = resolution;
            notifyResolutionChanged(resolution);
            TUIPlayerLog.v(TAG, "global resolution changed:" + resolution);
        } else {
            int currentPlayingIndex = bridge.getCurrentPlayingIndex();
            // After CURRENT is replaced by the bridge's playing index, any negative index returns
            // false, including a type code that is neither GLOBAL nor CURRENT.
            index = index == TUIConstants.TUIResolutionType.CURRENT ? currentPlayingIndex : index;
            if (index >= 0) {
                PlaylistItem model = playlist.getModel(index);
                // If the playlist has no model at that index, the method returns false and changes
                // nothing.
                if (model != null) {
                    String cacheKey = model.getCacheKey();
                    ITUIPlayer player = playerPool.getPlayer(cacheKey);
                    // Only a pooled player is switched now. The item also keeps the value as its
                    // own resolution, so resolveResolution prefers it the next time it is
                    // configured.
                    if (player != null) {
                        player.switchResolution(resolution);
                    }
                    // This runs and returns true even when no pooled player exists. The stored
                    // item value then makes hasResolution true and takes first place in
                    // resolveResolution.
                    model.setItemResolution(resolution);
                    model.setResolution(resolution);
                    TUIPlayerLog.v(TAG, "item resolution changed, index:" + index);
                    return true;
                } else {
                    res = false;
                }
            } else {
                res = false;
            }
        }
        return res;
    }

    /**
     * Uses the same locking and iteration rule as notifyStrategyChanged.
     */
    public void notifyResolutionChanged(long resolution) {
        synchronized (listeners) {
            TUIPlayerLog.v(TAG, "notifyConfigResolutionChanged resolution:" + resolution);
            for (GlobalConfigListener listener : listeners) {
                listener.onGlobalResolutionChanged(resolution);
            }
        }
    }

    /**
     * Duplicates are detected with contains, so re-registering the same listener is a no-op.
     */
    public void addListener(GlobalConfigListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
