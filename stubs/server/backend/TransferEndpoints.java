// Stand-in endpoints of the resource server (res.example) for offline downloads (TransferManager):
// the course files <resource base>/<id6 without its last 3 digits>/<id6>/1/sd/video.mp4 and
// .../file.jpg of each course in COURSES, small generated files (the same bytes every time). A
// "Range: bytes=N-" request gets the rest of the file from byte N as 206 Partial Content; a course
// not in COURSES has no endpoint (404).
package backend;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransferEndpoints implements StubServer.Endpoints {

    /** The courses that have files: six-digit id -> size of its video in bytes (its image is a tenth). */
    public static final Map<String, Integer> COURSES = new TreeMap<String, Integer>();
    static {
        COURSES.put("000042", 200000);
        COURSES.put("000007", 120000);
        COURSES.put("123456", 80000);
        COURSES.put("000099", 8 << 20);
    }

    /** "path Range" of each file request in arrival order (Range "" for none). */
    public static final List<String> requests = new CopyOnWriteArrayList<String>();

    /** The bytes of a course file, or null when the course has no such file. */
    public static byte[] content(String id6, String name) {
        Integer size = COURSES.get(id6);
        if (size == null || !(name.equals("video.mp4") || name.equals("file.jpg"))) {
            return null;
        }
        byte[] data = new byte[name.equals("video.mp4") ? size : size / 10];
        int seed = id6.hashCode() ^ name.hashCode();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + (i >> 8) + seed);
        }
        return data;
    }

    @Override
    public void register(StubServer server) {
        for (final String id6 : COURSES.keySet()) {
            final String prefix = "/" + id6.substring(0, 3) + "/" + id6 + "/1/sd/";
            server.on("res.example", prefix, request -> {
                String range = request.headers.containsKey("Range") ? request.headers.get("Range").get(0) : "";
                requests.add(request.path + " " + range);
                byte[] data = content(id6, request.path.substring(prefix.length()));
                if (data == null) {
                    return StubServer.Reply.text("no such file").status(404);
                }
                String type = request.path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
                if (!range.matches("bytes=\\d+-")) {
                    return StubServer.Reply.bytes(data, type);
                }
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= data.length) {
                    return StubServer.Reply.text("range not satisfiable").status(416);
                }
                byte[] rest = new byte[data.length - from];
                System.arraycopy(data, from, rest, 0, rest.length);
                return StubServer.Reply.bytes(rest, type).status(206);
            });
        }
    }
}
