/*
 * Callback interface for objects that follow strategy changes and global resolution switches.
 */
package com.tencent.qcloud.tuiplayer.core.config;

public interface GlobalConfigListener {

    void onGlobalConfigChanged(PlayerConfigManager configManager);
    void onGlobalResolutionChanged(long resolution);
}
