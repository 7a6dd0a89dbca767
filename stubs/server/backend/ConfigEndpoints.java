// Stand-in endpoints of the configuration server (config.example) and the error-log report
// (portal.example): UpdateManager's configuration query and its fallback file, both answering
// {"data": AES(key slot 4)} of stubs/server/data/config.json with the stand-in's own keys wrapped in
// as lgn/jsb/lrs params; UpdateManager_Direct's update XML; the download page and package under
// stubs/server/data/download; the error reports of BaseApplication.reportLog (kept in memory); the
// tab images that the templates name (portal.example/web/images/tab_<name>.png and tab_<name>_on.png
// for the selected state), plain placeholders made on request: a grey disc, a blue one when selected.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class ConfigEndpoints implements StubServer.Endpoints {

    /** The offered version; null: the one in config.json. */
    public static volatile Integer version = null;
    /** When true the query endpoint drops every connection (a server that is down). */
    public static volatile boolean queryDown = false;
    /** The error reports received, decrypted. */
    public static final List<JSONObject> errorLogs = new CopyOnWriteArrayList<JSONObject>();

    @Override
    public void register(StubServer server) {
        server.on("config.example", "/config/api/query", request -> {
            if (queryDown) {
                return null;
            }
            String ver = request.field("ver");
            if (!"ycyh".equals(request.field("id")) || !"update".equals(request.field("profile"))
                    || ver == null || !ver.matches("\\d+")) {
                return StubServer.Reply.text("unknown configuration").status(404);
            }
            return configuration();
        });
        server.on("config.example", "/download/ycyh/update_v2.json", request -> configuration());
        server.on("config.example", "/download/ycyh/update.xml", request -> {
            JSONObject update = update();
            return StubServer.Reply.bytes(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>"
                    + "<version>" + update.getInt("version") + "</version>"
                    + "<name>" + update.getString("name") + "</name>"
                    + "<url>" + update.getString("url") + "</url></update>").getBytes("UTF-8"), "text/xml; charset=utf-8");
        });
        server.on("config.example", "/download/", request -> {
            java.io.File file = StubServer.data(request.path.substring(1));
            if (!file.isFile() || request.path.contains("..")) {
                return StubServer.Reply.text("not found").status(404);
            }
            String name = file.getName();
            String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            return StubServer.Reply.bytes(Files.readAllBytes(file.toPath()), type);
        });
        server.on("portal.example", "/web/images/tab_", request -> {
            if (!request.path.matches("/web/images/tab_[a-z]+(_on)?\\.png")) {
                return StubServer.Reply.text("not found").status(404);
            }
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(request.path.endsWith("_on.png") ? new Color(0x1E88E5) : new Color(0x9E9E9E));
            g.fillOval(4, 4, 40, 40);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return StubServer.Reply.bytes(png.toByteArray(), "image/png");
        });
        server.on("portal.example", "/publish/api/report/errorlog", request -> {
            JSONObject log = request.paramJson(1);
            errorLogs.add(log);
            return StubServer.Reply.result(1, 0, "ok", null);
        });
    }

    private static JSONObject update() throws Exception {
        JSONObject update = StubServer.readJson("config.json").getJSONObject("update");
        if (version != null) {
            update.put("version", version.intValue());
        }
        return update;
    }

    /** config.json with the offered version and the stand-in's keys, AES-encrypted with key slot 4. */
    private static StubServer.Reply configuration() throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("data", StubServer.encrypt(content().toString(), StubServer.key(4), StubServer.iv(4)));
        return StubServer.Reply.json(reply);
    }

    /** What the configuration query serves: config.json with the offered version and the stand-in's keys wrapped in. */
    public static JSONObject content() throws Exception {
        JSONObject content = StubServer.readJson("config.json");
        content.put("update", update());
        JSONObject config = content.getJSONObject("config");
        config.put("lgn_param1", StubServer.encrypt(StubServer.LOGIN_KEY, StubServer.WRAP_KEY, StubServer.WRAP_IV));
        config.put("lgn_param2", StubServer.encrypt(StubServer.LOGIN_IV, StubServer.WRAP_KEY, StubServer.WRAP_IV));
        config.put("jsb_param1", StubServer.encrypt(StubServer.JSBRIDGE_KEY, StubServer.WRAP_KEY, StubServer.WRAP_IV));
        config.put("jsb_param2", StubServer.encrypt(StubServer.JSBRIDGE_IV, StubServer.WRAP_KEY, StubServer.WRAP_IV));
        config.put("lrs_param1", StubServer.encrypt(StubServer.LEARNINGLOG_KEY, StubServer.WRAP_KEY, StubServer.WRAP_IV));
        config.put("lrs_param2", StubServer.encrypt(StubServer.LEARNINGLOG_IV, StubServer.WRAP_KEY, StubServer.WRAP_IV));
        return content;
    }
}
