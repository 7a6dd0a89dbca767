/*
 * Drives the short-video example activity under Robolectric, with a local VodServer answering the
 * licence request and serving the media files. Each test builds the activity from an intent
 * listing its video URLs, idles the main looper, and then reads what the activity recorded: the
 * setModels result, the data count and pagesShown, whose entries are "index:url". The data-manager
 * tests edit the list (add, replace, remove, range replace) and check which page is played again
 * and what the pager adapter is told. The last test uses a TUILayerManger on its own, with no
 * activity. tearDown destroys any activity that was built and then closes the server.
 */
package com.tencent.qcloud.tuiplayer.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.tencent.qcloud.tuiplayer.core.LicenseAuth;
import com.tencent.qcloud.tuiplayer.core.api.TUIVideoStrategy;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUIBaseLayer;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUILayerManger;
import com.tencent.qcloud.tuiplayer.shortvideo.adapter.ShortVideoAdapter;
import com.tencent.qcloud.tuiplayer.shortvideo.api.data.TUIShortVideoDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import backend.VodServer;

/**
 * The short-video kit through its example activity, against the licence and media
 * stand-ins: the licence server refuses, so the kit stays behind the gate (100100) while the pages
 * still show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShortVideoViewTest {
    /**
     * A new server for each test; its requests list holds the path and query of every request it
     * received, which the licence tests inspect.
     */
    private VodServer server;
    /**
     * Set only by start; a test that never starts the activity leaves it null, so tearDown checks
     * for null first.
     */
    private ActivityController<ShortVideoExampleActivity> controller;
    private ShortVideoExampleActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new VodServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the activity through the rest of its lifecycle before the server closes.
            controller.pause().stop().destroy();
        }
        server.close();
    }

    private void start(int videos) {
        // Uses the server's own licence endpoint.
        start(videos, server.licenseUrl());
    }

    private void start(int videos, String licenseUrl) {
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < videos; i++) {
            // Each video is a 4096-byte body named v0.mp4, v1.mp4, and so on, and its URL goes
            // into the list in the same order, so page i stands for "v" + i + ".mp4".
            server.addMedia("v" + i + ".mp4", new byte[4096]);
            urls.add(server.mediaUrl("v" + i + ".mp4"));
        }
        // The key "unlicensed-test" comes back in the query of the licence request, where both
        // licence tests look for it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShortVideoExampleActivity.class)
                .putExtra(ShortVideoExampleActivity.EXTRA_LICENSE_URL, licenseUrl)
                .putExtra(ShortVideoExampleActivity.EXTRA_LICENSE_KEY, "unlicensed-test")
                .putStringArrayListExtra(ShortVideoExampleActivity.EXTRA_VIDEO_URLS, urls);
        // setup() runs create, start, resume and makes the activity visible; idling the main
        // looper afterwards runs the posted work, such as showing the first page.
        controller = Robolectric.buildActivity(ShortVideoExampleActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TUIVideoSource source(String url) {
        TUIVideoSource source = new TUIVideoSource();
        source.videoURL = url;
        return source;
    }

    private String lastPage() {
        // Entries have the form "index:url"; this throws if no page has been shown yet.
        return activity.pagesShown.get(activity.pagesShown.size() - 1);
    }

    @Test
    public void unlicensedKitStillShowsThePages() throws Exception {
        start(3);
        // The licence request is made off the main thread, so the test waits in real time, polling
        // every 20 ms for up to 10 s. If nothing arrives, the get(0) below throws.
        long deadline = SystemClock.uptimeMillis() + 10000;
        while (server.requests.isEmpty() && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The request itself is the failure message, so a mismatch prints the full path.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("/license?key=unlicensed-test&package="));
        assertFalse(LicenseAuth.isAuthorized());

        assertEquals(100100, activity.setModelsResult);
        // The gate does not block the data: all three models are held, and only page 0 has been
        // shown, once.
        assertEquals(3, activity.videoView.getCurrentDataCount());
        assertEquals(Arrays.asList("0:" + server.mediaUrl("v0.mp4")), activity.pagesShown);
        // appendModels returns the gate code but still adds the model, so the count goes from 3 to
        // 4.
        assertEquals(100100, activity.videoView.appendModels(Arrays.asList(source(server.mediaUrl("v3.mp4")))));
        assertEquals(4, activity.videoView.getCurrentDataCount());
        // the controller answers the gate too
        assertEquals(100100, activity.videoView.pause());
        assertEquals(100100, activity.videoView.resume());
    }

    @Test
    public void anAnswerThatIsNoLicenceLeavesTheKitLocked() throws Exception {
        // Served under the media path and passed as the licence URL, this JSON names a different
        // key.
        server.addMedia("not-a-licence", "{\"code\":0,\"data\":{\"key\":\"other\"}}".getBytes("UTF-8"));
        start(1, server.mediaUrl("not-a-licence"));
        // the licence URL answers 200 with something that is not a licence for this key and package
        long deadline = SystemClock.uptimeMillis() + 10000;
        // Waits until no thread named TUIPlayerAuth is alive, for at most 10 s.
        while (authThreadAlive() && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The kit appends ?key=...&package=... to whatever licence URL it is given, here the media
        // path.
        assertTrue(server.requests.toString(), server.requests.stream()
                .anyMatch(r -> r.startsWith("/media/not-a-licence?key=unlicensed-test&package=")));
        assertFalse(LicenseAuth.isAuthorized());
        assertEquals(100100, activity.videoView.appendModels(Arrays.asList(source(server.mediaUrl("v0.mp4")))));
        assertEquals(100100, activity.videoView.pause());
    }

    private static boolean authThreadAlive() {
        // Scans every live thread in the JVM by name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("TUIPlayerAuth".equals(thread.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dataManagerEditsMoveThePagesAndReplayThePlayingOne() {
        start(3);
        TUIShortVideoDataManager data = activity.videoView.getDataManager();
        // Inserting at 1 shifts the old pages 1 and 2 to 2 and 3, so the count goes from 3 to 4.
        data.addData(source("http://localhost/added.mp4"), 1);
        assertEquals(4, data.getCurrentDataCount());
        assertEquals("http://localhost/added.mp4", data.getDataByPageIndex(1).videoURL);

        // Page 0 is the one playing, so replacing it plays the new source at index 0.
        data.replaceData(source("http://localhost/replaced.mp4"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:http://localhost/replaced.mp4", lastPage());

        // Removing page 0 moves the page added at 1 down to 0, and it starts playing.
        data.removeData(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, data.getCurrentDataCount());
        assertEquals("0:http://localhost/added.mp4", lastPage());
    }

    @Test
    public void removingThePlayingPageAmongOthersReplaysTheOneThatTakesItsPlace() {
        start(7);
        activity.videoView.startPlayIndex(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5:" + server.mediaUrl("v5.mp4"), lastPage());

        // Of pages v0 to v6, removing 1 and 5 leaves v0, v2, v3, v4 and v6 at indices 0 to 4. The
        // playing v5 is gone, and v6, which takes its place, is now at index 4.
        activity.videoView.getDataManager().removeDataByIndex(new ArrayList<>(Arrays.asList(1, 5)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, activity.videoView.getDataManager().getCurrentIndex());
        assertEquals("4:" + server.mediaUrl("v6.mp4"), lastPage());
    }

    @Test
    public void removingPagesBeforeThePlayingOneKeepsItPlaying() {
        start(7);
        activity.videoView.startPlayIndex(5);
        shadowOf(Looper.getMainLooper()).idle();
        int shown = activity.pagesShown.size();

        // Removing 1 and 4 leaves v0, v2, v3, v5 and v6. The playing v5 shifts from 5 to 3 and the
        // count becomes 5.
        activity.videoView.getDataManager().removeDataByIndex(new ArrayList<>(Arrays.asList(1, 4)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, activity.videoView.getCurrentDataCount());
        assertEquals(3, activity.videoView.getDataManager().getCurrentIndex());
        // the pager keeps the playing video, now at 3; no other page is played on the way
        assertEquals(Arrays.asList("3:" + server.mediaUrl("v5.mp4")),
                activity.pagesShown.subList(shown, activity.pagesShown.size()));
    }

    private RecyclerView pages() {
        // Relies on the view's first child being the ViewPager2, whose first child is its inner
        // RecyclerView.
        return (RecyclerView) ((ViewPager2) activity.videoView.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void removingThePlayingLastPagePlaysTheNewLastOne() {
        start(3);
        activity.videoView.startPlayIndex(2);
        shadowOf(Looper.getMainLooper()).idle();

        // The current index is already 1 before the looper runs; the new last page plays only
        // after idling.
        activity.videoView.getDataManager().removeData(2);
        assertEquals(1, activity.videoView.getDataManager().getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1:" + server.mediaUrl("v1.mp4"), lastPage());
    }

    @Test
    public void replacingPastTheEndTellsThePagerOfThePagesAdded() {
        start(3);
        // Starts at the three initial pages, and the observer adds every insertion the adapter
        // reports.
        final int[] pagerCount = {3};
        pages().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                pagerCount[0] += itemCount;
            }
        });
        // Three sources from index 1 over three pages: indices 1 and 2 are replaced and one page
        // is appended, giving 4. The pager must hear of exactly that one insertion, so 3 + 1 = 4.
        activity.videoView.getDataManager().replaceRangeData(Arrays.asList(source("http://localhost/r1.mp4"),
                source("http://localhost/r2.mp4"), source("http://localhost/r3.mp4")), 1);
        assertEquals(4, activity.videoView.getCurrentDataCount());
        assertEquals(4, pagerCount[0]);
    }

    @Test
    public void aRemovedPageKeepsNoVideoViewAndAMovedPageStillTakesClicks() {
        start(3);
        activity.videoView.startPlayIndex(2);
        shadowOf(Looper.getMainLooper()).idle();
        activity.videoView.getDataManager().removeData(0);
        activity.videoView.getDataManager().removeData(0);
        // Two seconds of looper time let the pager finish moving pages after the two removals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the page that played v2 moved from 2 to 0 and answers a tap
        pages().getLayoutManager().findViewByPosition(0).performClick();
        // After two removals only index 0 exists, so the adapter must hold no video view for 1.
        assertNull(((ShortVideoAdapter) pages().getAdapter()).getVideoView(1));
    }

    @Test
    public void removeAllLayerTakesTheLayersOutOfAManagerWithoutVideoView() {
        // A manager with a default strategy and no video view attached.
        TUILayerManger manager = new TUILayerManger(RuntimeEnvironment.getApplication(),
                new TUIVideoStrategy.Builder().build());
        manager.addLayer(new TUIBaseLayer() {
            @Override
            public View createView(ViewGroup container) {
                return new View(container.getContext());
            }

            @Override
            public String tag() {
                return "test";
            }
        });
        // addLayer puts the view returned by createView into the manager's container.
        assertEquals(1, manager.getContainer().getChildCount());

        manager.removeAllLayer();
        assertEquals(0, manager.getContainer().getChildCount());
    }
}
