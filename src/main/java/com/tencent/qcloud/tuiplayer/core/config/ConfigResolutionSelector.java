package com.tencent.qcloud.tuiplayer.core.config;

import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;

/**
 * Ties one playlist item to the manager. Each call recomputes the value, so later global or
 * per-item switches are seen.
 */
public class ConfigResolutionSelector implements ResolutionSelector {
    private final PlayerConfigManager configManager;
    private final PlaylistItem playerModel;

    public ConfigResolutionSelector(PlaylistItem playerModel, PlayerConfigManager configManager) {
        this.playerModel = playerModel;
        this.configManager = configManager;
    }

    @Override
    public long getResolution() {
        return configManager.resolveResolution(playerModel);
    }

    /**
     * True only for a per-item switch, which is stored as the item's own resolution. A global
     * setting does not count.
     */
    @Override
    public boolean hasResolution() {
        return configManager.hasResolution(playerModel);
    }

    @Override
    public void reportResolution(long resolution) {
        configManager.reportResolution(resolution);
    }
}
