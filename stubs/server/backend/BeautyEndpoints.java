// Stand-in endpoints for the beauty-effect module (com.pelrinex.beauty): the effect licence server
// (effect-license.example/license/online), which refuses every request (403, {"code":403}), and a
// resource server (beauty-res.example/resource/<name>.zip) serving the resource packages in PACKAGES
// as zips made on request (others 404). Each package holds a folder with *.bundle folders, as the
// module's resource fetch expects.
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class BeautyEndpoints implements StubServer.Endpoints {

    /** Package name -> its entries (a name ending in "/" is a folder), with the text of each file. */
    public static final Map<String, Map<String, String>> PACKAGES = new TreeMap<String, Map<String, String>>();
    static {
        Map<String, String> items = new TreeMap<String, String>();
        items.put("beauty_4items/ComposeMakeup.bundle/ComposeMakeup/beauty_4Items/.config_file",
                "[\"BEF_BEAUTY_WHITEN_TEETH\",\"BEF_BEAUTY_BRIGHTEN_EYE\"]");
        items.put("beauty_4items/FilterResource.bundle/Filter/Filter_47_landiaojiaopian/", "");
        PACKAGES.put("beauty_4items", items);
    }

    @Override
    public void register(StubServer server) {
        server.on("effect-license.example", "/license/online", request -> StubServer.Reply.json(
                new JSONObject().put("code", 403).put("message", "licence refused")).status(403));
        server.on("beauty-res.example", "/resource/", request -> {
            String name = request.path.substring("/resource/".length());
            Map<String, String> entries = name.endsWith(".zip") ? PACKAGES.get(name.substring(0, name.length() - 4)) : null;
            if (entries == null) {
                return StubServer.Reply.text("no such package").status(404);
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (Map.Entry<String, String> entry : entries.entrySet()) {
                    out.putNextEntry(new ZipEntry(entry.getKey()));
                    out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();
                }
            }
            return StubServer.Reply.bytes(zip.toByteArray(), "application/zip");
        });
    }
}
