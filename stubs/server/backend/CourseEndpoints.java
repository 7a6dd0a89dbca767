// Backend stand-in: the course detail, courseware and learning-record servers.
// - xt endpoints (at AuthEndpoints.BASE_URL, the xtinterface that sign-in hands out):
//   cou_detail, cou_kjlb, cou_addsc, cou_qxsc and cou_adddz, param decrypted with key slot 2, answers
//   encrypted with slot 2.
// - appgw.elearning.example/app/yh/courate/hqDzScCount: like and favourite counts (plain JSON).
// - res.example/resource/query: a courseware's status, type, formats and its media folder
//   http://res.example/media/<id>/ (plain http), where the media are made on request:
//   <profile>/video.m3u8 (an HLS playlist of 10 s segments over the resource's "seconds"),
//   MP3/AUDIO.MP3 (a 32 kbit/s CBR MP3 of silence as long), PDF/FILE.pdf (a one-page PDF) and RA/*
//   (the files of stubs/server/data/course/RA).
// - i.elearning.example/status/getstatus and /lesson/getlesson: the saved position and coverage of a
//   courseware, and the last courseware reported in a course.
// - report.example/online/report: learning reports; verify2 must decrypt with the stand-in's
//   LEARNINGLOG_KEY to the report's own fields, else rtncode 2. A report stores the position and the
//   coverage (joined with the one saved before) and the courseware as the course's last one.
// Courses and resources: stubs/server/data/course/course.json; all changes are kept in memory.
package backend;

import com.alvilix.common.player.PlayerCoverage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseEndpoints implements StubServer.Endpoints {
    public static final String MEDIA_BASE = "http://res.example/media/";
    public static final int SEGMENT_SECONDS = 10;
    public static final int ERROR_VERIFY = 2;

    /** "stuid|courseid" -> {position, totaltime, coverage} as last reported. */
    public static final Map<String, JSONObject> statuses = new ConcurrentHashMap<String, JSONObject>();
    /** "stuid|lessonid" -> the courseware reported last in that course. */
    public static final Map<String, String> lastCourse = new ConcurrentHashMap<String, String>();
    /** "stuid|couid" of the favourites and of the likes. */
    public static final Set<String> favourites = ConcurrentHashMap.newKeySet();
    public static final Set<String> likes = ConcurrentHashMap.newKeySet();
    /** Every accepted report body (with its cmd) in arrival order. */
    public static final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();

    /** Forgets every change (for tests). */
    public static void reset() {
        statuses.clear();
        lastCourse.clear();
        favourites.clear();
        likes.clear();
        reports.clear();
    }

    @Override
    public void register(StubServer server) {
        xt(server, "cou_detail", request -> {
            JSONObject p = request.paramJson(2);
            JSONObject course = course(p.optString("couid"));
            if (course == null) {
                return StubServer.Reply.result(2, 1, "课程不存在", null);
            }
            JSONObject item = new JSONObject(course.toString());
            item.remove("clips");
            item.remove("pjtype");
            String key = p.optString("stuid") + "|" + course.getString("couid");
            item.put("sfsc", favourites.contains(key) ? "1" : "0");
            item.put("sfdz", likes.contains(key) ? "1" : "0");
            item.put("kcsccs", String.valueOf(count(course, "kcsccs", favourites)));
            item.put("kcdzcs", String.valueOf(count(course, "kcdzcs", likes)));
            return StubServer.Reply.result(2, 0, "成功", new JSONObject()
                    .put("items", new JSONArray().put(item)).put("pjtype", course.getString("pjtype")));
        });
        xt(server, "cou_kjlb", request -> {
            JSONObject p = request.paramJson(2);
            JSONObject course = course(p.optString("couid"));
            if (course == null) {
                return StubServer.Reply.result(2, 1, "课程不存在", null);
            }
            JSONArray items = new JSONArray();
            JSONArray clips = course.getJSONArray("clips");
            for (int i = 0; i < clips.length(); i++) {
                JSONObject clip = new JSONObject(clips.getJSONObject(i).toString());
                JSONObject status = statuses.get(p.optString("stuid") + "|" + clip.getString("couwareid"));
                if (status != null) {
                    clip.put("xxjd", String.valueOf(new PlayerCoverage(status.getString("coverage"), 100).getPercent()));
                }
                items.put(clip);
            }
            return StubServer.Reply.result(2, 0, "成功", new JSONObject().put("items", items));
        });
        xt(server, "cou_addsc", request -> mark(request, favourites, true, "您已经收藏这个课程！"));
        xt(server, "cou_qxsc", request -> mark(request, favourites, false, "您还没有收藏这个课程！"));
        xt(server, "cou_adddz", request -> mark(request, likes, true, "您已经点赞这个课程！"));
        server.on("appgw.elearning.example", "/app/yh/courate/hqDzScCount", request -> {
            JSONObject course = course(request.field("couid"));
            if (course == null) {
                return StubServer.Reply.json(new JSONObject().put("code", 1).put("message", "课程不存在"));
            }
            return StubServer.Reply.json(new JSONObject().put("code", 0).put("message", "成功").put("data", new JSONObject()
                    .put("dzs", count(course, "kcdzcs", likes)).put("scs", count(course, "kcsccs", favourites))));
        });
        server.on("res.example", "/resource/query", request -> {
            String cid = request.field("cid");
            JSONObject resource = resources().optJSONObject(cid == null ? "" : cid);
            if (resource == null) {
                return StubServer.Reply.result(0, 1, "课件不存在", null);
            }
            JSONObject item = new JSONObject(resource.toString());
            item.remove("seconds");
            item.put("url", MEDIA_BASE + cid + "/");
            item.put("name", coursewareName(cid));
            return StubServer.Reply.result(0, 0, "成功", new JSONObject().put("item", item));
        });
        server.on("res.example", "/media/", request -> media(request.path.substring("/media/".length())));
        server.on("i.elearning.example", "/status/getstatus", request -> {
            String courseid = request.field("courseid");
            JSONObject status = statuses.get(request.field("stuid") + "|" + courseid);
            JSONObject resource = resources().optJSONObject(courseid == null ? "" : courseid);
            JSONObject item = new JSONObject().put("position", 0).put("coveragecount", 100).put("coverage", "")
                    .put("totaltime", resource == null ? 0 : resource.optInt("seconds") * 1000);
            if (status != null) {
                item.put("position", status.getInt("position")).put("totaltime", status.getInt("totaltime"))
                        .put("coverage", status.getString("coverage"));
            }
            return StubServer.Reply.result(0, 0, "成功", new JSONObject().put("item", item));
        });
        server.on("i.elearning.example", "/lesson/getlesson", request -> {
            String courseid = lastCourse.get(request.field("stuid") + "|" + request.field("lessonid"));
            if (courseid == null) {
                return StubServer.Reply.result(0, 1, "没有学习记录", null);
            }
            return StubServer.Reply.result(0, 0, "成功", new JSONObject().put("item", new JSONObject().put("courseid", courseid)));
        });
        server.on("report.example", "/online/report", request -> {
            JSONObject body = new JSONObject(request.text());
            String stuid = request.field("stuid");
            String courseid = request.field("courseid");
            if (!verified(body, stuid, courseid)) {
                return StubServer.Reply.result(0, ERROR_VERIFY, "学习记录校验失败", null);
            }
            String key = stuid + "|" + courseid;
            PlayerCoverage coverage = new PlayerCoverage(body.optString("coverage"), 100);
            JSONObject before = statuses.get(key);
            if (before != null) {
                coverage.combin(new PlayerCoverage(before.getString("coverage"), 100));
            }
            statuses.put(key, new JSONObject().put("position", body.optInt("position"))
                    .put("totaltime", body.optInt("totaltime")).put("coverage", coverage.getString()));
            lastCourse.put(stuid + "|" + body.optString("lessonid"), courseid);
            reports.add(body.put("cmd", request.field("cmd")));
            return StubServer.Reply.result(0, 0, "成功", null);
        });
    }

    /** Registers an xt endpoint at the auth server's base, which sign-in hands out as xtinterface. */
    private static void xt(StubServer server, String name, StubServer.Handler handler) {
        server.on("auth.example", AuthEndpoints.BASE_URL.substring("https://auth.example".length()) + name, handler);
    }

    private static JSONObject data() throws Exception {
        return StubServer.readJson("course/course.json");
    }

    private static JSONObject resources() throws Exception {
        return data().getJSONObject("resources");
    }

    private static JSONObject course(String couid) throws Exception {
        JSONArray courses = data().getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            if (courses.getJSONObject(i).getString("couid").equals(couid)) {
                return courses.getJSONObject(i);
            }
        }
        return null;
    }

    /** A courseware's name, as the clip list of its course gives it ("" when no course lists it). */
    private static String coursewareName(String cid) throws Exception {
        JSONArray courses = data().getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            JSONArray clips = courses.getJSONObject(i).getJSONArray("clips");
            for (int j = 0; j < clips.length(); j++) {
                if (clips.getJSONObject(j).getString("couwareid").equals(cid)) {
                    return clips.getJSONObject(j).getString("couwarename");
                }
            }
        }
        return "";
    }

    /** The course's count from the data plus the users who marked it here. */
    private static int count(JSONObject course, String field, Set<String> marks) {
        int n = Integer.parseInt(course.optString(field, "0"));
        for (String mark : marks) {
            if (mark.endsWith("|" + course.optString("couid"))) {
                n++;
            }
        }
        return n;
    }

    private static StubServer.Reply mark(StubServer.Request request, Set<String> marks, boolean add, String refusal) throws Exception {
        JSONObject p = request.paramJson(2);
        if (course(p.optString("couid")) == null) {
            return StubServer.Reply.result(2, 1, "课程不存在", null);
        }
        String key = p.optString("stuid") + "|" + p.optString("couid");
        boolean changed = add ? marks.add(key) : marks.remove(key);
        return changed ? StubServer.Reply.result(2, 0, "成功", null) : StubServer.Reply.result(2, 1, refusal, null);
    }

    /**
     * verify2 is AES(guid|stuid|fenyuan|cid|classid|duration|coverage|network|version|deviceid) with
     * the learning-log key; every field the report also carries must match, fenyuan the user's.
     */
    private static boolean verified(JSONObject body, String stuid, String courseid) {
        try {
            String[] f = StubServer.decrypt(body.getString("verify2"), StubServer.LEARNINGLOG_KEY, StubServer.LEARNINGLOG_IV).split("\\|", -1);
            return f.length == 10 && f[0].equals(body.getString("guid")) && f[1].equals(stuid)
                    && f[2].equals(fenyuan(stuid)) && f[3].equals(courseid) && f[4].equals(body.optString("classid"))
                    && f[5].equals(String.valueOf(body.getInt("duration"))) && f[6].equals(body.optString("coverage"))
                    && f[9].equals(body.optString("deviceid"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String fenyuan(String stuid) throws Exception {
        JSONArray users = new JSONArray(new String(Files.readAllBytes(StubServer.data("auth_users.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("stuid").equals(stuid)) {
                return users.getJSONObject(i).getString("fenyuan");
            }
        }
        return null;
    }

    /** One media file below a courseware's folder ("<id>/<rest>"). */
    private static StubServer.Reply media(String path) throws Exception {
        int slash = path.indexOf('/');
        JSONObject resource = slash < 0 ? null : resources().optJSONObject(path.substring(0, slash));
        String rest = slash < 0 ? "" : path.substring(slash + 1);
        if (resource == null || rest.contains("..")) {
            return StubServer.Reply.text("not found").status(404);
        }
        int seconds = resource.optInt("seconds");
        String[] parts = rest.split("/");
        if (parts.length == 2 && parts[1].equals("video.m3u8") && resource.getString("formats").contains(parts[0])) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
            for (int t = 0, i = 0; t < seconds; t += SEGMENT_SECONDS, i++) {
                m3u8.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, seconds - t)).append(".0,\nseg").append(i).append(".ts\n");
            }
            return StubServer.Reply.bytes(m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
        }
        if (parts.length == 2 && parts[1].matches("seg\\d+\\.ts")) {
            // Each segment is eight 188-byte transport-stream packets in which only the 0x47 sync
            // byte is set and the rest stays zero, so it carries no picture or sound, unlike the
            // real courseware server, whose segments hold the encoded video; the reply is the same
            // for every segment number and profile, and the number is only checked against the
            // pattern, not against the playlist length.
            byte[] packet = new byte[188 * 8];
            for (int i = 0; i < packet.length; i += 188) {
                packet[i] = 0x47;
            }
            return StubServer.Reply.bytes(packet, "video/mp2t");
        }
        if (rest.equals("MP3/AUDIO.MP3") && resource.getInt("type") == 2) {
            return StubServer.Reply.bytes(mp3(seconds), "audio/mpeg");
        }
        if (rest.equals("PDF/FILE.pdf") && resource.getInt("type") == 3) {
            return StubServer.Reply.bytes(pdf(), "application/pdf");
        }
        if (parts[0].equals("RA")) {
            File file = StubServer.data("course/" + rest);
            if (file.isFile()) {
                String type = rest.endsWith(".xml") ? "text/xml" : rest.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
                return StubServer.Reply.bytes(Files.readAllBytes(file.toPath()), type);
            }
        }
        return StubServer.Reply.text("not found").status(404);
    }

    /** MPEG-1 layer III, 32 kbit/s, 44.1 kHz, mono: 104-byte frames of 1152 samples. */
    static byte[] mp3(int seconds) {
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152);
        byte[] data = new byte[frames * 104];
        for (int i = 0; i < frames; i++) {
            data[i * 104] = (byte) 0xFF;
            data[i * 104 + 1] = (byte) 0xFB;
            data[i * 104 + 2] = (byte) 0x10;
            data[i * 104 + 3] = (byte) 0xC4;
        }
        return data;
    }

    /** A one-page PDF with a line of text and a correct cross-reference table. */
    static byte[] pdf() {
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length 41 >>\nstream\nBT /F1 24 Tf 72 760 Td (Courseware) Tj ET\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
