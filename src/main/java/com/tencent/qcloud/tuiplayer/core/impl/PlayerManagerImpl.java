/*
 * Coordinates playback of a playlist whose items live in one PreloadTaskList shared by the
 * preloader, pre-render manager, config manager and pool. The list-editing methods check the
 * license first and return 100100 when it fails, or 0 otherwise. Before the indexes are changed,
 * they drop the pooled player and the preload of the playing item and of the item after it.
 * bindVideoView gets a player from the pool for the view's cache key, hands it to the controller,
 * and then restarts preloading and pre-rendering. The pool calls back createPlayer to build
 * players and recyclePlayer to give them back. release stops playback and then tears down every
 * shared part.
 */
package com.tencent.qcloud.tuiplayer.core.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.qcloud.tuiplayer.core.LicenseAuth;
import com.tencent.qcloud.tuiplayer.core.api.NetStatusListener;
import com.tencent.qcloud.tuiplayer.core.api.PlayerBridge;
import com.tencent.qcloud.tuiplayer.core.api.TUIVideoStrategy;
import com.tencent.qcloud.tuiplayer.core.api.common.TUIConstants;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.ITUIVideoView;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;
import com.tencent.qcloud.tuiplayer.core.observer.NetStatusDispatcher;
import com.tencent.qcloud.tuiplayer.core.observer.VodPlayerWrapper;
import com.tencent.qcloud.tuiplayer.core.pool.PlayerPool;
import com.tencent.qcloud.tuiplayer.core.pool.PlayerPoolListener;
import com.tencent.qcloud.tuiplayer.core.preload.PreRenderManager;
import com.tencent.qcloud.tuiplayer.core.preload.PreloadManager;
import com.tencent.qcloud.tuiplayer.core.preload.PreloadTaskList;
import com.tencent.qcloud.tuiplayer.core.thread.NamedHandler;
import com.tencent.qcloud.tuiplayer.core.tools.StrategyHelper;
import com.tencent.qcloud.tuiplayer.core.tools.TUIPlayerLog;
import com.tencent.qcloud.tuiplayer.core.tools.UrlUtils;
import com.tencent.rtmp.TXPlayerGlobalSetting;

import java.io.File;
import java.util.List;

/**
 * Ties together the player pool, preloading, pre-rendering and playback control for one playlist.
 * As the pool's listener, it creates players through createPlayer and hands them back through
 * recyclePlayer.
 */
public class PlayerManagerImpl implements PlayerPoolListener {
    private static final String TAG = "TUIPlayerManagerImpl";
    // returned when the premium license check fails
    private static final int ERR_INVALID_LICENSE = 100100;

    /**
     * Holds the application context taken from the caller, so an Activity passed in is not
     * retained for the manager's lifetime.
     */
    private final Context                context;
    private final PlayerPool             playerPool;
    private final PlayerBridge           playerBridge;
    private final PlayerControllerImpl   playerController;
    private final NetStatusDispatcher    netStatusHolder;
    private final PreRenderManager       preRenderManager;
    private final PreloadTaskList        modelStore;
    private final PreloadManager         preloader;
    private final PlayerConfigManager    configManager;
    /**
     * Bound to the main looper and passed into every model conversion through StrategyHelper.
     */
    private final Handler                mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Construction order matters: the model store and pool must exist before the config manager
     * that takes them, and the config manager before the controller, preloader and pre-render
     * manager that read it.
     */
    public PlayerManagerImpl(Context context, PlayerBridge playerBridge) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager is created, obj:" + hashCode());
        // A single named handler is shared by the preloader and the pre-render manager, so their
        // background work goes through the same handler.
        NamedHandler threadHandler = NamedHandler.create(TAG);
        this.playerBridge = playerBridge;
        this.netStatusHolder = new NetStatusDispatcher();
        this.context = context.getApplicationContext();
        this.modelStore = new PreloadTaskList();
        this.playerPool = new PlayerPool(this);
        this.configManager = new PlayerConfigManager(
                new TUIVideoStrategy.Builder().build(), modelStore, playerBridge, playerPool);
        this.playerController = new PlayerControllerImpl(playerBridge, netStatusHolder, configManager);
        this.preloader = new PreloadManager(this.context, threadHandler,
                modelStore, playerBridge, configManager);
        this.preRenderManager = new PreRenderManager(
                threadHandler, playerPool, modelStore, playerBridge, preloader, configManager);
        // The default strategy goes through updateStrategy too, so cache defaults, preload count
        // and media type are applied on creation and not only when the config manager is built.
        updateStrategy(new TUIVideoStrategy.Builder().build());
    }

    /**
     * A null strategy changes nothing. Otherwise it refreshes cache defaults, which only fill
     * unset values, and then pushes the preload count, media type and strategy.
     */
    public void updateStrategy(TUIVideoStrategy strategy) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager updateStrategy: " + strategy + ", obj:" + hashCode());
        if (null == strategy) {
            return;
        }

        initCacheConfig(context);
        preloader.setPreloadCount(strategy.mPreloadConcurrentCount);
        preloader.setMediaType(strategy.mMediaType);
        configManager.setStrategy(strategy);
    }

    public NetStatusDispatcher getNetStatusHolder() {
        TUIPlayerLog.v(TAG, "TUIPlayerManager getNetStatusHolder, obj:" + hashCode());
        return netStatusHolder;
    }

    /**
     * Replaces the whole playlist. The list's size is logged before the license check, so a null
     * list throws there.
     */
    public int setModels(List<TUIVideoSource> videoSources) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager setModels, count:" + videoSources.size() + "obj:" + hashCode());
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[setModels] License checked failed! Player Premium license required!");
            return ERR_INVALID_LICENSE;
        }
        // Every pooled player is released before the store is reset, so no player stays keyed to
        // an item from the old list.
        playerPool.releaseAll();
        List<PlaylistItem> models = StrategyHelper.convertModels(videoSources,
                configManager, TUIConstants.TUIPreloadType.PRELOAD, mainHandler);
        modelStore.resetModels(models);
        return 0;
    }

    public int pauseCurrent() {
        TUIPlayerLog.v(TAG, "TUIPlayerManager pauseCurrent, obj:" + hashCode());
        return playerController.pause();
    }

    public void pausePreload() {
        TUIPlayerLog.v(TAG, "TUIPlayerManager pausePreload, obj:" + hashCode());
        preloader.pausePreload();
    }

    public void release() {
        playerController.stop();
        playerPool.releaseAll();
        preloader.destroy();
        modelStore.clear();
        netStatusHolder.clearListeners();
        configManager.clearListeners();
        playerController.clearObservers();
        TUIPlayerLog.v(TAG, "TUIPlayerManager released, obj:" + hashCode());
    }

    public int resumeCurrent() {
        TUIPlayerLog.v(TAG, "TUIPlayerManager resumeCurrent, obj:" + hashCode());
        return playerController.resume();
    }

    public void resumePreload() {
        TUIPlayerLog.v(TAG, "TUIPlayerManager resumePreload, obj:" + hashCode());
        preloader.preloadCurrent();
    }

    /**
     * The current player's id doubles as its preload cache key. Its preload is stopped before
     * playback starts, and an empty id skips that step.
     */
    public int startCurrent() {
        TUIPlayerLog.v(TAG, "TUIPlayerManager startCurrent, obj:" + hashCode());
        String cacheKey = playerController.getPlayerId();
        if (!TextUtils.isEmpty(cacheKey)) {
            preloader.stopPreload(cacheKey);
        }
        return playerController.start();
    }

    public void togglePlay() {
        TUIPlayerLog.v(TAG, "TUIPlayerManager togglePlay, obj:" + hashCode());
        playerController.togglePlay();
    }

    public void removeNetListener(NetStatusListener listener) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager removeNetListener:" + listener + ", obj:" + hashCode());
        netStatusHolder.removeListener(listener);
    }

    /**
     * Replaces the items in [startIndex, startIndex + size). For example, startIndex 3 with two
     * sources covers 3 and 4: playing index 4 releases index 4, and index 5 lies outside the
     * range, so it is kept.
     */
    public int replaceRangeModels(List<TUIVideoSource> videoSources, int startIndex) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager replaceRangeModel,"
                + "startIndex: " + startIndex + ",obj:" + hashCode());
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[replaceData] License checked failed! Player Premium license required!");
            return ERR_INVALID_LICENSE;
        }
        int endIndex = startIndex + videoSources.size();
        int playingIndex = playerBridge.getCurrentPlayingIndex();
        // Only the playing index and the one after it are checked. Other indexes in the range are
        // not released here.
        if (playingIndex >= startIndex && playingIndex < endIndex) {
            releaseIndexResources(playingIndex);
        }
        if (playingIndex + 1 >= startIndex && playingIndex + 1 < endIndex) {
            releaseIndexResources(playingIndex + 1);
        }
        List<PlaylistItem> models = StrategyHelper.convertModels(videoSources,
                configManager, TUIConstants.TUIPreloadType.PRELOAD, mainHandler);
        modelStore.replaceModels(models, startIndex);
        return 0;
    }

    public void addNetListener(NetStatusListener listener) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager addNetListener:" + listener + ", obj:" + hashCode());
        netStatusHolder.addListener(listener);
    }

    public boolean isCurrentPlaying() {
        TUIPlayerLog.v(TAG, "TUIPlayerManager isCurrentPlaying, obj:" + hashCode());
        return playerController.isPlaying();
    }

    /**
     * Returns null when the store has no model for the key, so the pool receives no player for it.
     */
    @Override
    public ITUIPlayer createPlayer(String cacheKey) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager createPlayer, cacheKey:" + cacheKey + ", obj:" + hashCode());
        PlaylistItem model = modelStore.findModel(cacheKey);
        if (model == null) {
            return null;
        }
        VodPlayerWrapper player;
        TUIVideoSource videoSource = model.getSource();
        // An empty URL still gets a VOD player, which configVodPlayer sets up from the model
        // alone.
        if (TextUtils.isEmpty(videoSource.videoURL)) {
            player = new VodPlayerWrapper(context);
            configManager.configVodPlayer(player, model);
            return player;
        }
        // Live stream URLs get no player and return null. Every other URL gets a VOD player.
        if (UrlUtils.isLiveUrl(videoSource.videoURL)) {
            //TODO 直播未支持
            player = null;
            TUIPlayerLog.e(TAG, "create player failed, live play not support yet, obj:" + hashCode());
        } else {
            player = new VodPlayerWrapper(context);
            configManager.configVodPlayer(player, model);
        }
        return player;
    }

    @Override
    public void recyclePlayer(String cacheKey, ITUIPlayer player) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager recyclePlayer, cacheKey:" + cacheKey + ", obj:" + hashCode());
        // A player handed back by the pool stops hearing the config manager's changes; it is not
        // released here.
        configManager.removeListener(player);
    }

    /**
     * Fills only the global cache values still unset, so an app that has already set a size or
     * folder keeps it. Because of this, repeated strategy updates do not override earlier values.
     */
    private void initCacheConfig(Context context) {
        int videoMaxCacheSize = TXPlayerGlobalSetting.getMaxCacheSize();
        // A size of 0 is taken as unset and replaced with 800.
        if (videoMaxCacheSize == 0) {
            TXPlayerGlobalSetting.setMaxCacheSize(800);
        }
        String videoCacheFolderPath = TXPlayerGlobalSetting.getCacheFolderPath();
        if (TextUtils.isEmpty(videoCacheFolderPath)) {
            // getExternalFilesDir returns null when shared storage is unavailable, so the app's
            // private files directory is used instead. Either way the cache goes into a "txcache"
            // subfolder.
            File sdcardDir = context.getExternalFilesDir(null);
            File cacheFileDir;
            if (sdcardDir == null) {
                TUIPlayerLog.w(TAG, "sdcard dir is null, video cache file pick private data dir" + ", obj:" + hashCode());
                cacheFileDir = context.getFilesDir();
            } else {
                cacheFileDir = sdcardDir;
            }
            TXPlayerGlobalSetting.setCacheFolderPath(cacheFileDir.getPath() + File.separator + "txcache");
        }
    }

    /**
     * The playing index is compared with the indexes to remove before removal, so the check uses
     * positions as they were before the list shifts.
     */
    public int removeModelsByIndex(List<Integer> indexList) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager removeModelByIndex, obj:" + hashCode());
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[replaceData] License checked failed! Player Premium license required!");
            return ERR_INVALID_LICENSE;
        }
        int playingIndex = playerBridge.getCurrentPlayingIndex();
        // contains boxes the int and compares by Integer equality, so the playing index matches an
        // equal entry in the list.
        if (indexList.contains(playingIndex)) {
            releaseIndexResources(playingIndex);
        }
        if (indexList.contains(playingIndex + 1)) {
            releaseIndexResources(playingIndex + 1);
        }
        modelStore.removeAt(indexList);
        return 0;
    }

    /**
     * Appended items go after the current end, so no playing or next item is displaced and nothing
     * is released first.
     */
    public int appendModels(List<TUIVideoSource> videoSources) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager appendModels, count:" + videoSources.size() + "obj:" + hashCode());
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[appendModels] License checked failed! Player Premium license required!");
            return ERR_INVALID_LICENSE;
        }
        List<PlaylistItem> models = StrategyHelper.convertModels(videoSources,
                configManager, TUIConstants.TUIPreloadType.PRELOAD, mainHandler);
        modelStore.addModels(models);
        // Preloading and pre-rendering restart so that new items falling inside their window get
        // picked up.
        preloader.preloadCurrent();
        preRenderManager.startPreRender();
        return 0;
    }

    /**
     * Inserts at startIndex. The playing item or the next one is released when its index lies in
     * [startIndex, startIndex + size), because an item moves away from those positions. For
     * example, inserting two at index 1 while index 1 plays releases index 1 and index 2.
     */
    public int insertModels(List<TUIVideoSource> videoSources, int startIndex) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager insertModels,"
                + "startIndex: " + startIndex + ",obj:" + hashCode());
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[insertModels] License checked failed! Player Premium license required!");
            return ERR_INVALID_LICENSE;
        }
        int endIndex = startIndex + videoSources.size();
        int playingIndex = playerBridge.getCurrentPlayingIndex();
        if (playingIndex >= startIndex && playingIndex < endIndex) {
            releaseIndexResources(playingIndex);
        }
        if (playingIndex + 1 >= startIndex && playingIndex + 1 < endIndex) {
            releaseIndexResources(playingIndex + 1);
        }
        List<PlaylistItem> models = StrategyHelper.convertModels(videoSources,
                configManager, TUIConstants.TUIPreloadType.PRELOAD, mainHandler);
        modelStore.insertModels(models, startIndex);
        return 0;
    }

    /**
     * Gets the pool's player for the view's source and attaches the display view before asking the
     * pre-render manager to start on that key. No source, or no player from the pool, does
     * nothing.
     */
    public void preRenderOnView(ITUIVideoView videoView) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager preRenderOnView, obj:" + hashCode());
        if (null == videoView) {
            TUIPlayerLog.e(TAG, "bindVideoView with null videoView, obj:" + hashCode());
            return;
        }
        TUIVideoSource videoSource = videoView.getVideoModel();
        if (videoSource != null) {
            String cacheKey = StrategyHelper.getCacheKey(videoSource);
            ITUIPlayer player = playerPool.obtainPlayer(cacheKey);
            TUIPlayerLog.v(TAG, "preRenderOnView:" + cacheKey + ", obj:" + hashCode());
            if (player != null) {
                player.setDisplayView(videoView.getDisplayView());
                preRenderManager.preRenderSource(cacheKey);
            }
        }
    }

    /**
     * Removes count items from startIndex. For example, startIndex 2 and count 3 cover 2 to 4, so
     * the playing item or the next one is released only when its index is in that range.
     */
    public int removeModels(int startIndex, int count) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager removeModels,"
                + "startIndex: " + startIndex + "count:" + count + ",obj:" + hashCode());
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[removeModels] License checked failed! Player Premium license required!");
            return ERR_INVALID_LICENSE;
        }
        int endIndex = startIndex + count;
        int playingIndex = playerBridge.getCurrentPlayingIndex();
        if (playingIndex >= startIndex && playingIndex < endIndex) {
            releaseIndexResources(playingIndex);
        }
        if (playingIndex + 1 >= startIndex && playingIndex + 1 < endIndex) {
            releaseIndexResources(playingIndex + 1);
        }
        modelStore.removeRange(startIndex, count);
        return 0;
    }

    /**
     * The new model is converted before anything is released. Only the playing index is checked
     * here, not the item after it.
     */
    public int replaceData(TUIVideoSource videoSource, int index) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager replaceData,"
                + "index: " + index + ",obj:" + hashCode());
        if (!LicenseAuth.isAuthorized()) {
            LiteavLog.e(TAG, "[replaceData] License checked failed! Player Premium license required!");
            return ERR_INVALID_LICENSE;
        }
        PlaylistItem model = StrategyHelper.convertModel(videoSource,
                configManager, TUIConstants.TUIPreloadType.PRELOAD, mainHandler);
        if (playerBridge.getCurrentPlayingIndex() == index) {
            releaseIndexResources(index);
        }
        modelStore.setModel(model, index);
        return 0;
    }

    // drops the pooled player and stops preloading for the model at the given index
    private void releaseIndexResources(int index) {
        // Indexes at or past the end are ignored. For example, playing index + 1 is skipped when
        // the last item is playing.
        if (index < modelStore.getSize()) {
            PlaylistItem item = modelStore.getModel(index);
            // The pool and the preloader both key resources by the item's cache key, so both are
            // cleared for the same item.
            playerPool.removePlayer(item.getCacheKey());
            preloader.stopPreload(item.getCacheKey());
        }
    }

    /**
     * Forwarded to the config manager, which returns whether the switch was taken.
     */
    public boolean switchResolution(long resolution, int type) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager switchResolution:" + resolution + ", switchType:" + type + ", obj:" + hashCode());
        return configManager.switchResolution(resolution, type);
    }

    /**
     * Order matters: the controller gets the player before it is registered with the preloader,
     * and preloading and pre-rendering start only after the bind.
     */
    public void bindVideoView(ITUIVideoView videoView) {
        TUIPlayerLog.v(TAG, "TUIPlayerManager bindVideoView, obj:" + hashCode());
        if (null == videoView) {
            TUIPlayerLog.e(TAG, "bindVideoView with null videoView, obj:" + hashCode());
            return;
        }
        TUIVideoSource videoSource = videoView.getVideoModel();
        if (videoSource != null) {
            String cacheKey = StrategyHelper.getCacheKey(videoSource);
            TUIPlayerLog.v(TAG, "bindVideoView:" + cacheKey);
            // The pool either returns a player for this key or builds one through createPlayer,
            // which can yield null for live URLs or unknown keys.
            ITUIPlayer player = playerPool.obtainPlayer(cacheKey);
            playerController.bindPlayer(videoView, player, cacheKey);
            preloader.setObserverRegistry(playerController);
            preloader.preloadCurrent();
            preRenderManager.startPreRender();

        } else {
            TUIPlayerLog.e(TAG, "bindVideoView with null videoSource, obj:" + hashCode());
            // A view without a source unbinds the current player and does not start preloading.
            playerController.unbindPlayer();
        }
    }

    public TUIVideoSource getCurrentModel() {
        TUIPlayerLog.v(TAG, "TUIPlayerManager getCurrentModel, obj:" + hashCode());
        return playerController.getVideoSource();
    }
}
