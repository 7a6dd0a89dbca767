/*
 * Plays media from a local server through VodPlayerWrapper and checks the observer callbacks it
 * fires. setUp serves a 100 KiB file named a.mp4 and registers an observer that appends "prepare",
 * "begin", "pause" or "error:code" to a shared list. Each test calls player methods, then waits in
 * awaitEvent for a given entry before checking the list, the player's state or the server's
 * request log. Callbacks are delivered when the main looper is idled, so waiting has to keep
 * idling it.
 */
package com.tencent.qcloud.tuiplayer.core.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.qcloud.tuiplayer.core.api.common.TUIVideoStatus;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.PlayerObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.VodServer;

/**
 * The kit's player wrapper driven by the player stand-in's events for the media it loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VodPlayerWrapperTest {
    private VodServer server;
    private VodPlayerWrapper player;
    /**
     * A copy-on-write list lets awaitEvent read and print the events while callbacks are appending
     * to them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new VodServer();
        // 100 * 1024 = 102400 zero bytes, served under /media/a.mp4.
        server.addMedia("a.mp4", new byte[100 * 1024]);
        player = new VodPlayerWrapper(RuntimeEnvironment.getApplication());
        player.addPlayerObserver(new PlayerObserver() {
            @Override
            public void onPlayPrepare() {
                events.add("prepare");
            }

            @Override
            public void onPlayBegin() {
                events.add("begin");
            }

            @Override
            public void onPlayPause() {
                events.add("pause");
            }

            @Override
            public void onError(int code, String msg) {
                events.add("error:" + code);
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    private TUIVideoSource source(String url) {
        TUIVideoSource source = new TUIVideoSource();
        source.videoURL = url;
        return source;
    }

    /**
     * Each pass sleeps 10 ms and then idles the main looper, so posted player callbacks get to
     * run. If the event never appears, the assertion message prints every event seen.
     */
    private void awaitEvent(String event) throws InterruptedException {
        // the wall clock: the looper's clock stands still while the test sleeps
        long deadline = System.currentTimeMillis() + 10000;
        while (!events.contains(event) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.toString(), events.contains(event));
    }

    @Test
    public void startPlayPreparesTheMediaAndPlaysIt() throws Exception {
        player.startPlay(source(server.mediaUrl("a.mp4")));
        awaitEvent("begin");

        // The exact string shows that prepare came before begin and that nothing else fired.
        assertEquals("[prepare, begin]", events.toString());
        assertTrue(player.isPlaying());
        assertEquals(TUIVideoStatus.TUI_VIDEO_STATUS_PLAYING, player.getStatus());
        assertEquals("/media/a.mp4", server.requests.get(0));
    }

    @Test
    public void pauseBeforePreparedHoldsThePlayerPausedOnPrepare() throws Exception {
        player.startPlay(source(server.mediaUrl("a.mp4")));
        // The pause comes before the media is prepared. The player still prepares, then reports
        // pause instead of begin and is left not playing.
        player.pause();
        awaitEvent("pause");

        assertEquals("[prepare, pause]", events.toString());
        assertFalse(player.isPlaying());
    }

    @Test
    public void removingOneObserverLeavesTheOthersListening() throws Exception {
        // This observer overrides nothing. Adding and then removing it must leave the first
        // observer in place, which the awaited begin event proves.
        PlayerObserver other = new PlayerObserver() {
        };
        player.addPlayerObserver(other);
        player.removePlayerObserver(other);
        player.startPlay(source(server.mediaUrl("a.mp4")));
        awaitEvent("begin");
    }

    @Test
    public void resumeAfterStopAndPauseLoadsTheMediaAgain() throws Exception {
        player.startPlay(source(server.mediaUrl("a.mp4")));
        awaitEvent("begin");
        // After stop and pause, the events are cleared so that the wait below can only be
        // satisfied by a fresh prepare. This shows that resumePlay loads the media again rather
        // than just unpausing.
        player.stop();
        player.pause();
        events.clear();
        player.resumePlay();
        awaitEvent("prepare");

        assertTrue(player.isPlaying());
    }

    @Test
    public void mediaThatCantBeLoadedEndsInError() throws Exception {
        // missing.mp4 was never added to the server, so loading it must end in the error event
        // with code -2301 and the ERROR status.
        player.startPlay(source(server.mediaUrl("missing.mp4")));
        awaitEvent("error:-2301");

        assertEquals(TUIVideoStatus.TUI_VIDEO_STATUS_ERROR, player.getStatus());
    }
}
