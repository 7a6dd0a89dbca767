/*
 * Builds a PlayerConfigManager whose strategy prefers 640*360 = 230400 pixels, over a three-item
 * list converted by StrategyHelper. Its bridge reports the playing index from a field, so the test
 * can change which item is playing partway through. The checks then walk the precedence of
 * resolutions: the strategy's preferred value, then a global switch (index -1), then a switch on
 * the playing item (index -2). An index past the end of the list is refused.
 */
package com.tencent.qcloud.tuiplayer.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.qcloud.tuiplayer.core.TUIPlayerConfig;
import com.tencent.qcloud.tuiplayer.core.TUIPlayerCore;
import com.tencent.qcloud.tuiplayer.core.api.PlayerBridge;
import com.tencent.qcloud.tuiplayer.core.api.TUIVideoStrategy;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;
import com.tencent.qcloud.tuiplayer.core.pool.PlayerPool;
import com.tencent.qcloud.tuiplayer.core.preload.PreloadTaskList;
import com.tencent.qcloud.tuiplayer.core.tools.StrategyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The strategy's resolution rules: an item's own switch beats the global one, which beats the
 * strategy's preferred resolution; -2 switches the playing item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerConfigManagerTest {
    /**
     * -1 means no item is playing. The bridge reads this field on every call, so setting it to 1
     * later changes which item -2 targets.
     */
    private int playingIndex = -1;

    @Test
    public void itemSwitchBeatsGlobalSwitchWhichBeatsTheStrategy() {
        // The kit is initialised with the Robolectric application before the manager and items are
        // built.
        TUIPlayerCore.init(RuntimeEnvironment.getApplication(), new TUIPlayerConfig());
        PreloadTaskList list = new PreloadTaskList();
        PlayerConfigManager manager = new PlayerConfigManager(
                new TUIVideoStrategy.Builder().setPreferredResolution(640 * 360).build(), list, new PlayerBridge() {
                    @Override
                    public int getCurrentScrollState() {
                        return 1;
                    }

                    @Override
                    public int getCurrentPlayingIndex() {
                        return playingIndex;
                    }

                    @Override
                    public void onCurrentPlayEnd() {
                    }

                    @Override
                    public void postHandlePlayCurrent(int index) {
                    }
                }, new PlayerPool(null));
        List<TUIVideoSource> sources = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TUIVideoSource source = new TUIVideoSource();
            source.videoURL = "http://localhost/v" + i + ".mp4";
            sources.add(source);
        }
        list.resetModels(StrategyHelper.convertModels(sources, manager, 1, null));
        PlaylistItem first = list.getModel(0);
        PlaylistItem second = list.getModel(1);
        // No switch has been made yet, so the item resolves to the strategy's 230400, and the next
        // line shows the item stores that value.
        assertEquals(640 * 360, manager.resolveResolution(first));
        assertEquals(640 * 360, first.getResolution());

        // -2 targets the playing item, but playingIndex is still -1, so the switch returns false
        // and nothing changes.
        assertFalse("no item is playing", manager.switchResolution(1280 * 720, -2));
        // -1 sets the global switch to 1920*1080 = 2073600, which now overrides the strategy for
        // the first item.
        assertTrue(manager.switchResolution(1920 * 1080, -1));
        assertEquals(1920 * 1080, manager.resolveResolution(first));

        playingIndex = 1;
        // With item 1 playing, -2 gives only that item 1280*720 = 921600, while the first item
        // keeps the global 2073600.
        assertTrue(manager.switchResolution(1280 * 720, -2));
        assertEquals(1280 * 720, manager.resolveResolution(second));
        assertEquals(1920 * 1080, manager.resolveResolution(first));
        // Index 3 lies past a three-item list (0 to 2), so the switch is refused.
        assertFalse("past the list", manager.switchResolution(1280 * 720, 3));
    }
}
