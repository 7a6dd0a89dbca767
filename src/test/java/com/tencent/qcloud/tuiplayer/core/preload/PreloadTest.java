/*
 * Builds a PreloadManager by hand on its own named handler thread and shares one PreloadTaskList
 * with a PlayerConfigManager. The bridge always reports item 0 as playing. start() serves count
 * files of 300 KiB each, converts them into playlist items and hands back the items. A stub
 * registry keeps the observer the manager registers, so a test can feed it player events. tearDown
 * destroys the manager, so every test must call start() before it ends. The tests then wait for
 * items to reach state 3 and inspect which URLs the server was asked for.
 */
package com.tencent.qcloud.tuiplayer.core.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.qcloud.tuiplayer.core.TUIPlayerConfig;
import com.tencent.qcloud.tuiplayer.core.TUIPlayerCore;
import com.tencent.qcloud.tuiplayer.core.api.PlayerBridge;
import com.tencent.qcloud.tuiplayer.core.api.TUIVideoStrategy;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.PlayerObserver;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;
import com.tencent.qcloud.tuiplayer.core.observer.PlayerObserverRegistry;
import com.tencent.qcloud.tuiplayer.core.pool.PlayerPool;
import com.tencent.qcloud.tuiplayer.core.thread.NamedHandler;
import com.tencent.qcloud.tuiplayer.core.tools.StrategyHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backend.VodServer;

/**
 * Preloading as the player manager joins it (its model calls are behind the licence gate, so the
 * list is filled here): the items after the playing one are read from the media stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreloadTest {
    private VodServer server;
    private PreloadManager preloadManager;
    private PlayerObserver preloadObserver;
    /**
     * The same list is handed to both managers, so the items preloaded are the ones the config
     * manager resolves resolutions for.
     */
    private final PreloadTaskList list = new PreloadTaskList();
    private final PlayerBridge bridge = new PlayerBridge() {
        @Override
        public int getCurrentScrollState() {
            return 1;
        }

        @Override
        public int getCurrentPlayingIndex() {
            // Item 0 is always the playing one, so preloading is expected to begin at item 1.
            return 0;
        }

        @Override
        public void onCurrentPlayEnd() {
        }

        @Override
        public void postHandlePlayCurrent(int index) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new VodServer();
        TUIPlayerConfig config = new TUIPlayerConfig();
        TUIPlayerCore.init(RuntimeEnvironment.getApplication(), config);
    }

    @After
    public void tearDown() {
        preloadManager.destroy();
        server.close();
    }

    private List<PlaylistItem> start(int count, TUIVideoStrategy strategy) {
        PlayerConfigManager configManager = new PlayerConfigManager(strategy, list, bridge, new PlayerPool(null));
        preloadManager = new PreloadManager(RuntimeEnvironment.getApplication(), NamedHandler.create("PreloadTest"),
                list, bridge, configManager);
        // The manager's concurrency is taken from the strategy's mPreloadConcurrentCount.
        preloadManager.setPreloadCount(strategy.mPreloadConcurrentCount);
        // Keeping the registered observer lets a test call onPlayEvent directly, as the second
        // test does.
        preloadManager.setObserverRegistry(new PlayerObserverRegistry() {
            @Override
            public void addPlayerObserver(PlayerObserver observer) {
                preloadObserver = observer;
            }

            @Override
            public void removePlayerObserver(PlayerObserver observer) {
            }
        });
        List<TUIVideoSource> sources = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each file is 300 * 1024 = 307200 bytes, named p0.mp4 up to p(count-1).mp4.
            server.addMedia("p" + i + ".mp4", new byte[300 * 1024]);
            TUIVideoSource source = new TUIVideoSource();
            source.videoURL = server.mediaUrl("p" + i + ".mp4");
            sources.add(source);
        }
        // Unlike the config test, the items here get a main-looper handler.
        list.resetModels(StrategyHelper.convertModels(sources, configManager, 1, new Handler(Looper.getMainLooper())));
        List<PlaylistItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(list.getModel(i));
        }
        return items;
    }

    /**
     * Checks the items in order, each polled every 20 ms until its state at its own resolution is
     * 3, all sharing one 20 s deadline. A failure names the URL of the item that fell short.
     */
    private static void awaitComplete(List<PlaylistItem> items) throws InterruptedException {
        long deadline = SystemClock.uptimeMillis() + 20000;
        for (PlaylistItem item : items) {
            while (item.getState(item.getResolution()) != 3 && SystemClock.uptimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(item.getVideoUrl(), 3, item.getState(item.getResolution()));
        }
    }

    @Test
    public void itemsAfterThePlayingOneArePreloadedFromTheirUrls() throws Exception {
        // Four items with item 0 playing, so items 1 to 3 are the ones expected to complete.
        List<PlaylistItem> items = start(4, new TUIVideoStrategy.Builder().setPreDownloadSize(0.1f).build());
        preloadManager.preloadCurrent();

        awaitComplete(items.subList(1, 4));
        // The playing item stays at -1 and its URL is never requested, while the request for p3
        // shows that preloading reached the last item.
        assertEquals(-1, items.get(0).getState(items.get(0).getResolution()));
        assertFalse(server.requests.contains("/media/p0.mp4"));
        assertTrue(server.requests.contains("/media/p3.mp4"));
    }

    @Test
    public void aPreloadCountAboveThreeTakesEffectOnTheFirstDecodedFrame() throws Exception {
        List<PlaylistItem> items = start(6, new TUIVideoStrategy.Builder().setPreloadCount(5).build());
        // event 2008 lifts the concurrency from 1 to the strategy's count
        preloadObserver.onPlayEvent(null, 2008, new Bundle());
        // The event has already raised the concurrency, so all five items after the playing one, 1
        // to 5, are expected to complete.
        preloadManager.preloadCurrent();

        awaitComplete(items.subList(1, 6));
    }
}
