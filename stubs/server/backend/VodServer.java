// Stand-in for the short-video kit's outside servers, on 127.0.0.1 (ephemeral ports), for its tests
// and example: the licence server (/license, always refuses with 403), a media server
// (/media/<name>, plain http: the bytes of each registered name) and the play-info service
// (/getplayinfo/v4/<appId>/<fileId>, https with the build's stub.p12: a JSON answer naming the
// file's media URL for each registered file id; others 404). Each server counts its requests.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Binds a plain-http and an https server to ephemeral ports on the loopback address and starts
 * both in the constructor, so the URL helpers report the ports actually bound. A single media map,
 * filled through addMedia (also after start), drives both the media server and the play-info
 * service: play info is found only for file ids that are registered names, and its url field
 * points back at the media server. close stops both servers at once.
 */
public class VodServer implements AutoCloseable {
    private final HttpServer http;
    private final HttpsServer https;
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** Every request path (with query) in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public VodServer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/license", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                record(exchange);
                reply(exchange, 403, "{\"code\":403,\"message\":\"license refused\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        http.createContext("/media/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                record(exchange);
                byte[] body = media.get(exchange.getRequestURI().getPath().substring("/media/".length()));
                reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
            }
        });
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/getplayinfo/v4/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                record(exchange);
                String[] parts = exchange.getRequestURI().getPath().split("/");
                // /getplayinfo/v4/<appId>/<fileId>
                String fileId = parts.length == 5 ? parts[4] : "";
                if (!media.containsKey(fileId)) {
                    reply(exchange, 404, new byte[0]);
                    return;
                }
                String json = "{\"code\":0,\"media\":{\"appId\":" + parts[3] + ",\"fileId\":\"" + fileId
                        + "\",\"url\":\"" + mediaUrl(fileId) + "\"}}";
                reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
    }

    /** Serves these bytes under /media/<name>, and names them in play info for file id <name>. */
    public void addMedia(String name, byte[] bytes) {
        media.put(name, bytes);
    }

    public String mediaUrl(String name) {
        return "http://localhost:" + http.getAddress().getPort() + "/media/" + name;
    }

    public String licenseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/license";
    }

    /** host:port of the play-info service, as a play-info host. */
    public String playInfoHost() {
        return "localhost:" + https.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }

    private void record(HttpExchange exchange) {
        requests.add(exchange.getRequestURI().toString());
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
