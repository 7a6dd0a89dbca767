/*
 * Tests ServiceRequestAsync's one-request-at-a-time guard and free() against StubServer. The
 * handler for /test/held counts down arrived when a request reaches it, then blocks on release, so
 * each test decides when the reply comes back. The listener stores result codes in replies, and
 * awaitReplies idles the main looper until enough have arrived.
 */
package com.alvilix.common.rpc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.StubServer;
import okhttp3.FormBody;

/** The busy guard and free() that every screen's requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestAsyncTest {
    private static final String URL = "https://portal.example/test/held";

    /**
     * Counted down by the test to let the held handler answer. The handler waits at most 10
     * seconds for it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch arrived = new CountDownLatch(1);
    /**
     * CopyOnWriteArrayList lets the test read the size while the listener adds entries.
     */
    private final List<Integer> replies = new CopyOnWriteArrayList<Integer>();
    private ServiceRequestAsync request;

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        // an answer held until the test releases it: the request stays pending meanwhile
        server.on("portal.example", "/test/held", r -> {
            arrived.countDown();
            release.await(10, TimeUnit.SECONDS);
            return StubServer.Reply.result(2, 0, "成功", new JSONObject());
        });
        request = new ServiceRequestAsync(2);
        request.setRequestListener(RuntimeEnvironment.getApplication(),
                (id, status, result, info) -> replies.add(result.code), false);
    }

    private FormBody body() {
        // The param field is encrypted with slot 2 and the date-stamp mode 2, the pairing
        // ServiceRequestHelperTest shows decrypting.
        return new FormBody.Builder().add("param", ServiceRequestHelper.encryptParam("{}", 2, 2)).build();
    }

    private void awaitReplies(int count) throws InterruptedException {
        // Polls for up to 10 seconds, sleeping between idles so the network reply can be posted.
        long end = System.currentTimeMillis() + 10000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void aPendingRequestRefusesAnotherUntilItsReplyArrives() throws Exception {
        assertTrue(request.openPost(URL, body(), 0));
        assertTrue(request.isRequesting());
        // Refused while the first request is held open, since only one request may be pending.
        assertFalse(request.openPost(URL, body(), 1));

        release.countDown();
        awaitReplies(1);
        assertEquals(1, replies.size());
        assertEquals(0, (int) replies.get(0));
        assertFalse(request.isRequesting());
        // Once the reply has been delivered the guard clears and a new post is accepted.
        assertTrue(request.openPost(URL, body(), 0));
    }

    @Test
    public void aFreedRequestsReplyReachesNoOne() throws Exception {
        assertTrue(request.openPost(URL, body(), 0));
        // Waits until the handler is holding the request, so free() happens mid-flight rather than
        // before sending.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        request.free();
        assertFalse(request.isRequesting());
        release.countDown();
        // The sleep and idle give a late reply time to be posted. replies staying empty shows the
        // freed request's answer was not delivered.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(replies.isEmpty());
    }
}
