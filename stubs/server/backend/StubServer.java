// Stand-in for the app's backend servers (configuration, portal, sign-in, resources, reports ...):
// one JDK com.sun.net.httpserver server on 127.0.0.1:443 (https, the build's keystore
// <build dir>/stub.p12, made from stubs/hosts) and 127.0.0.1:80 (plain http). The code's URLs stay as
// written: stubs/hosts maps their host names to 127.0.0.1 (-Djdk.net.hosts.file) and the JVM trusts
// the keystore (-Djavax.net.ssl.trustStore); both are set by the pom for tests and the start command.
//
// CONVENTIONS (for every helper adding endpoints)
// - Start: StubServer.start() from a test (@BeforeClass or @Before): idempotent, returns the running
//   server. A server started by another Robolectric sandbox (another class loader) is stopped and
//   replaced, so the server always runs the caller's classes and their static state. The ports are
//   the machine's: while another JVM (another helper's test run) holds them, start() waits. It listens
//   on the address that the hosts file gives config.example, so a run with its own hosts file mapping
//   every name to another loopback address (127.0.0.N) does not wait for the others.
// - Endpoints: one file of your own in stubs/server/backend, a public class with a no-argument
//   constructor implementing StubServer.Endpoints; start() finds every such class in this package
//   and calls register(server). In register, call server.on(host, pathPrefix, handler) per endpoint
//   (host as in the code's URL, e.g. "auth.example"; the longest matching prefix wins; host "*" is
//   any host). A handler gets a Request and returns a Reply; an exception gives HTTP 500 with its
//   message; an unknown path gives 404.
// - Params: request.field(name) reads a form field (POST) or query parameter. request.param(slot)
//   decrypts the "param" field as the app's ServiceRequestHelper.encryptParam(text, slot, timestamp)
//   makes it (AES/CBC/PKCS5, Base64, key slot 1 or 2 of ServiceRequestHelper.keys/vectors) and strips
//   the timestamp prefix ("<epoch ms>###" for timestamp 1, "yyyy-MM-dd HH:mm:ss###" for 2; kept in
//   request.timestamp); request.param(key, iv) does the same with another key (e.g. LOGIN_KEY/LOGIN_IV,
//   JSBRIDGE_KEY/IV, LEARNINGLOG_KEY/IV: the stand-in's own keys, handed to the app by the config).
//   A param that does not decrypt throws (HTTP 500): the app sent it wrong.
// - Replies: Reply.result(mode, rtncode, rtnmsg, fields) encodes {rtncode, rtnmsg, ...fields} the way
//   ServiceRequestAsync's resultMode reads it: 0 plain JSON, 3 {"result": "<json text>"},
//   1 or 2 {"result": AES(slot)}. Reply.json / Reply.text / Reply.bytes send other bodies as they are.
// - Data: small files under stubs/server/data (StubServer.data(name), readJson(name)); keep changing
//   state in memory (static fields of your endpoint class). server.requests logs "METHOD host path?query".
package backend;

import com.alvilix.common.rpc.ServiceRequestHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {

    /** One file of endpoints: registers its handlers on the server. */
    public interface Endpoints {
        void register(StubServer server);
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** The key that BaseConstant.Initialize unwraps the config's lgn/jsb/lrs params with. */
    public static final String WRAP_KEY = "CED20160E5D2418A";
    public static final String WRAP_IV = "BA16D4D96773AF70";

    /** The stand-in's own keys, served (wrapped) by the config as lgn_param1/2, jsb_param1/2, lrs_param1/2. */
    public static final String LOGIN_KEY = "StubLoginKey0001";
    public static final String LOGIN_IV = "StubLoginIv00001";
    public static final String JSBRIDGE_KEY = "StubBridgeKey001";
    public static final String JSBRIDGE_IV = "StubBridgeIv0001";
    public static final String LEARNINGLOG_KEY = "StubLrsKey000001";
    public static final String LEARNINGLOG_IV = "StubLrsIv0000001";

    private static final String GLOBAL_STOP = "backend.StubServer.stop";
    private static StubServer running;

    private final Map<String, Map<String, Handler>> routes = new ConcurrentHashMap<String, Map<String, Handler>>();
    /** Every request handled, as "METHOD host path?query", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private HttpsServer https;
    private HttpServer http;

    public static synchronized StubServer start() {
        if (running != null) {
            return running;
        }
        Object other = System.getProperties().get(GLOBAL_STOP);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        StubServer server = new StubServer();
        try {
            server.registerAll();
            server.listen();
        } catch (Exception e) {
            server.close();
            throw new IllegalStateException("backend stand-in did not start", e);
        }
        running = server;
        System.getProperties().put(GLOBAL_STOP, new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
        return server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
            System.getProperties().remove(GLOBAL_STOP);
        }
    }

    /** Registers a handler for requests to host (or "*") whose path starts with pathPrefix. */
    public void on(String host, String pathPrefix, Handler handler) {
        Map<String, Handler> byPath = routes.get(host);
        if (byPath == null) {
            byPath = new ConcurrentHashMap<String, Handler>();
            routes.put(host, byPath);
        }
        byPath.put(pathPrefix, handler);
    }

    private void registerAll() throws Exception {
        File dir = new File(StubServer.class.getResource("StubServer.class").toURI()).getParentFile();
        String[] names = dir.list();
        for (String name : names) {
            if (!name.endsWith(".class") || name.contains("$")) {
                continue;
            }
            Class<?> c = Class.forName("backend." + name.substring(0, name.length() - 6), true, StubServer.class.getClassLoader());
            if (Endpoints.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                ((Endpoints) c.getDeclaredConstructor().newInstance()).register(this);
            }
        }
    }

    private void listen() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore", "target/stub.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // the ports are the machine's: while another run holds them, wait (up to -Dstub.bind.wait seconds)
        long end = System.currentTimeMillis() + Long.getLong("stub.bind.wait", 300) * 1000;
        // the address that the hosts file gives the code's host names (127.0.0.1 in stubs/hosts)
        InetAddress address = InetAddress.getByName("config.example");
        while (true) {
            try {
                https = HttpsServer.create(new InetSocketAddress(address, Integer.getInteger("stub.https.port", 443)), 0);
                http = HttpServer.create(new InetSocketAddress(address, Integer.getInteger("stub.http.port", 80)), 0);
                break;
            } catch (java.net.BindException e) {
                close();
                https = null;
                http = null;
                if (System.currentTimeMillis() > end || !String.valueOf(e.getMessage()).contains("in use")) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
        https.start();
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
        http.start();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }

    private void close() {
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
    }

    private Handler find(String host, String path) {
        Handler best = null;
        int bestLength = -1;
        for (String h : new String[]{host, "*"}) {
            Map<String, Handler> byPath = routes.get(h);
            if (byPath == null) {
                continue;
            }
            for (Map.Entry<String, Handler> e : byPath.entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                    best = e.getValue();
                    bestLength = e.getKey().length();
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            requests.add(request.method + " " + request.host + " " + exchange.getRequestURI());
            Handler handler = find(request.host, request.path);
            Reply reply;
            if (!exchange.getRequestURI().toString().startsWith("/")) {
                // a request target that is not an absolute path is refused, as a real web server does
                reply = Reply.text("bad request target").status(400);
            } else if (handler == null) {
                reply = Reply.text("no endpoint for " + request.host + request.path).status(404);
            } else {
                try {
                    reply = handler.handle(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.text(String.valueOf(e)).status(500);
                }
            }
            if (reply == null) {
                // a handler returns null to drop the connection without an answer (a server that is down)
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    // ---- data files ----

    public static File data(String name) {
        return new File(System.getProperty("stub.data", "stubs/server/data"), name);
    }

    public static JSONObject readJson(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8));
    }

    // ---- the app's AES (AES/CBC/PKCS5Padding, Base64 without line breaks) ----

    public static String key(int slot) {
        return ServiceRequestHelper.keys[slot];
    }

    public static String iv(int slot) {
        return ServiceRequestHelper.vectors[slot];
    }

    public static String encrypt(String text, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.US_ASCII)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String base64, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.US_ASCII)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64.replace(' ', '+'))), StandardCharsets.UTF_8);
    }

    /** One request: method, host (without port), path, query and form fields, raw body. */
    public static final class Request {
        private static final Pattern TIMESTAMP = Pattern.compile("^(\\d{13}|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d)###");

        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        /** The timestamp prefix of the last decrypted param ("" without one). */
        public String timestamp = "";

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = (h == null) ? "" : h.replaceFirst(":\\d+$", "");
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            body = out.toByteArray();
            query = decodeFields(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            form = (type != null && type.startsWith("application/x-www-form-urlencoded"))
                    ? decodeFields(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
        }

        private static Map<String, String> decodeFields(String raw) {
            Map<String, String> fields = new HashMap<String, String>();
            if (raw == null || raw.isEmpty()) {
                return fields;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return fields;
        }

        /** A form field, else a query parameter, else null. */
        public String field(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The "param" field decrypted with key slot 1 or 2, without its timestamp prefix. */
        public String param(int slot) throws Exception {
            return param(key(slot), iv(slot));
        }

        public String param(String key, String iv) throws Exception {
            String raw = field("param");
            if (raw == null) {
                throw new IllegalArgumentException("no param");
            }
            String text = decrypt(raw, key, iv);
            Matcher m = TIMESTAMP.matcher(text);
            if (m.find()) {
                timestamp = m.group(1);
                text = text.substring(m.end());
            }
            return text;
        }

        public JSONObject paramJson(int slot) throws Exception {
            return new JSONObject(param(slot));
        }
    }

    /** One answer: status, content type and body. */
    public static final class Reply {
        public int status = 200;
        public String contentType;
        public byte[] body;

        private Reply(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(String text) {
            return new Reply("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String html) {
            return new Reply("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(JSONObject json) {
            return new Reply("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(byte[] data, String contentType) {
            return new Reply(contentType, data);
        }

        public Reply status(int code) {
            status = code;
            return this;
        }

        /** {rtncode, rtnmsg, ...fields} encoded for ServiceRequestAsync's resultMode (0, 3, or key slot 1/2). */
        public static Reply result(int mode, int rtncode, String rtnmsg, JSONObject fields) throws Exception {
            JSONObject payload = new JSONObject();
            payload.put("rtncode", rtncode);
            payload.put("rtnmsg", rtnmsg);
            if (fields != null) {
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    payload.put(k, fields.get(k));
                }
            }
            if (mode == 0) {
                return json(payload);
            }
            JSONObject wrapper = new JSONObject();
            wrapper.put("result", mode == 3 ? payload.toString() : encrypt(payload.toString(), key(mode), iv(mode)));
            return json(wrapper);
        }
    }
}
