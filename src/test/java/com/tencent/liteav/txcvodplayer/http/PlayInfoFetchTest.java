/*
 * Runs PlayInfoFetchTask with an HttpUrlClient against a local play-info server that knows one
 * file. The tests cover moving past a refused host, a fetch where every host fails, a custom host
 * that replaces the host list, and the query a signed request sends. The host list and customHost
 * are static, so tearDown resets both to keep one test from leaking into the next. The listener
 * only records bodies and counts failures, and because the fetch runs on the test thread, each
 * test can assert straight after it returns.
 */
package com.tencent.liteav.txcvodplayer.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.liteav.txcplayer.common.PlayerGlobalConfig;
import com.tencent.rtmp.TXPlayInfoParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.VodServer;

/**
 * The play-info fetcher against the play-info stand-in. Also its example: set the hosts to
 * ask, build a request for appId/fileId, run the fetch (it blocks; the SDK runs it on a worker),
 * and read the body in onSuccess.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayInfoFetchTest {
    private VodServer server;
    private final List<String> bodies = new ArrayList<>();
    /**
     * Counts onFailure calls; a fetch that runs out of hosts is expected to add exactly one.
     */
    private int failures;
    private final HttpUrlClient.ResponseListener listener = new HttpUrlClient.ResponseListener() {
        @Override
        public void onSuccess(String body, Map<String, String> headers) {
            bodies.add(body);
        }

        @Override
        public void onFailure() {
            failures++;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new VodServer();
        server.addMedia("5285890781763144364", "video".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.close();
        PlayerGlobalConfig.setPlayInfoHosts(null);
        PlayInfoRequest.customHost = null;
    }

    /**
     * Port 0 makes the system pick a free port, and the socket closes when the try block ends. The
     * returned "localhost:port" therefore has nothing listening on it, so connecting to it is
     * refused.
     */
    private static String deadHost() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "localhost:" + socket.getLocalPort();
        }
    }

    private void fetch(PlayInfoRequest request) {
        // run() is called directly rather than on a worker, so the listener has already been
        // called by the time this returns.
        new PlayInfoFetchTask(new HttpUrlClient(), listener, request).run();
    }

    @Test
    public void fetchSwitchesPastAFailingHostAndHandsOnTheBody() throws Exception {
        // The refused host comes first. The single request recorded by the server shows that the
        // fetch moved on to the second host after the first failed.
        PlayerGlobalConfig.setPlayInfoHosts(Arrays.asList(deadHost(), server.playInfoHost()));
        fetch(new PlayInfoRequest(new TXPlayInfoParams(1400329071, "5285890781763144364", null)));

        assertEquals(0, failures);
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("\"url\":\"" + server.mediaUrl("5285890781763144364") + "\""));
        // The server records request paths, shaped as /getplayinfo/v4/appId/fileId with no query
        // when no signature is given.
        assertEquals(Arrays.asList("/getplayinfo/v4/1400329071/5285890781763144364"), server.requests);
    }

    @Test
    public void allHostsFailingEndsInOneFailure() throws Exception {
        // the second host answers 404 for a file it doesn't know; the default host has no server
        PlayerGlobalConfig.setPlayInfoHosts(Arrays.asList(deadHost(), server.playInfoHost()));
        fetch(new PlayInfoRequest(new TXPlayInfoParams(1400329071, "unknown", null)));

        assertEquals(1, failures);
        assertTrue(bodies.isEmpty());
        // Exactly one request reaches the server: the 404 for the unknown file. That 404 still
        // ends in a single onFailure and no body.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void customHostIsTheOnlyOneAsked() throws Exception {
        PlayerGlobalConfig.setPlayInfoHosts(Arrays.asList(server.playInfoHost()));
        // With a custom host set, the configured live host is never asked. The test checks this
        // through the empty request log, the null hostList and one failure from the refused custom
        // host.
        PlayInfoRequest.customHost = deadHost();
        PlayInfoRequest request = new PlayInfoRequest(new TXPlayInfoParams(1400329071, "5285890781763144364", null));
        fetch(request);

        assertEquals(1, failures);
        assertNull(request.hostList);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void signedRequestSendsPSignAndCipheredOverlayKey() {
        PlayerGlobalConfig.setPlayInfoHosts(Arrays.asList(server.playInfoHost()));
        // The third argument "sig" makes the request signed. The query then carries subversion=1,
        // psign=sig, the ciphered overlay key and IV held in request.overlayKeyInfo, and ends with
        // keyId=1.
        PlayInfoRequest request = new PlayInfoRequest(new TXPlayInfoParams(1400329071, "5285890781763144364", "sig"));
        fetch(request);

        assertEquals(1, bodies.size());
        String query = server.requests.get(0);
        assertTrue(query, query.startsWith("/getplayinfo/v4/1400329071/5285890781763144364?subversion=1&psign=sig&cipheredOverlayKey="
                + request.overlayKeyInfo.cipheredOverlayKey + "&cipheredOverlayIv=" + request.overlayKeyInfo.cipheredOverlayIv));
        assertTrue(query, query.endsWith("&keyId=1"));
        // The plain overlay key generated for the request is 32 characters long.
        assertEquals(32, request.overlayKeyInfo.overlayKey.length());
    }
}
