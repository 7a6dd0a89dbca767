/*
 * Exercises ServiceRequestAsyncStream against an in-process JDK HttpServer on a free loopback
 * port. The server logs each request's method, URI, Content-Type and body in seen, then answers a
 * fixed XML body: status 404 for /missing and 200 otherwise. Each test opens a GET or POST, and
 * await idles the main looper until the listener reports the id, result code and bytes.
 */
package com.alvilix.common.rpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceRequestAsyncStreamTest {
    private HttpServer server;
    private String base;
    /**
     * Synchronized because the server's handler thread appends to it while the test thread reads
     * it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8"));
            byte[] reply = "<index><item/></index>".getBytes(StandardCharsets.UTF_8);
            // The declared length is the reply's byte count, so the client reads a fixed-length
            // body whatever the status.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper until the listener has answered. */
    private Object[] await(ServiceRequestAsyncStream stream) {
        final Object[] answer = new Object[3];
        // A new listener is set before each wait, so one stream can be awaited again for a second
        // request.
        stream.setRequestListener(null, (id, result, bytes) -> {
            answer[0] = id;
            answer[1] = result;
            answer[2] = bytes;
        }, false, true);
        // Gives up after 30 seconds. answer[0] then stays null and the caller's assertions fail.
        long end = System.currentTimeMillis() + 30000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            // Runs main-looper tasks due within the next 20 ms, where the listener call is posted,
            // then sleeps so the network thread can advance.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return answer;
    }

    @Test
    public void getDeliversTheResponseBytesToTheListener() {
        ServiceRequestAsyncStream stream = new ServiceRequestAsyncStream();
        assertTrue(stream.openGet(base + "/course/index.xml", 7));
        assertTrue(stream.isRequesting());
        // A second open while the first is still pending is refused with false.
        assertFalse(stream.openGet(base + "/other", 8));
        Object[] answer = await(stream);
        assertEquals(7, answer[0]);
        assertEquals(ServiceRequestAsyncStream.REQUEST_SUCCEED, answer[1]);
        assertEquals("<index><item/></index>", new String((byte[]) answer[2], StandardCharsets.UTF_8));
        assertFalse(stream.isRequesting());
        // A GET carries no Content-Type and no body, giving null and then an empty string after
        // the last space.
        assertEquals("GET /course/index.xml null ", seen.get(0));
    }

    @Test
    public void postsSendFormFieldsOrAnXmlBody() {
        ServiceRequestAsyncStream stream = new ServiceRequestAsyncStream();
        stream.openPost(base + "/form", Collections.singletonList(new BasicNameValuePair("id", "a b")), 1);
        assertEquals(ServiceRequestAsyncStream.REQUEST_SUCCEED, await(stream)[1]);
        stream.openPostXml(base + "/xml", "<q/>", 2);
        assertEquals(ServiceRequestAsyncStream.REQUEST_SUCCEED, await(stream)[1]);
        // The space in the value a b is form-encoded as a plus sign.
        assertEquals("POST /form application/x-www-form-urlencoded; charset=utf-8 id=a+b", seen.get(0));
        assertEquals("POST /xml text/xml <q/>", seen.get(1));
    }

    @Test
    public void aStatusOtherThanOkIsReportedAsAnException() {
        ServiceRequestAsyncStream stream = new ServiceRequestAsyncStream();
        stream.openGet(base + "/missing", 3);
        Object[] answer = await(stream);
        assertEquals(ServiceRequestAsyncStream.REQUEST_EXCEPTION, answer[1]);
        // Any non-200 status reports REQUEST_EXCEPTION with null bytes, even though the server
        // still sent a body.
        assertNull(answer[2]);
        assertFalse(stream.isRequesting());
    }
}
