// Backend stand-in: training classes, class courses, course comments and related courses, the QR code
// targets and the photo preview/upload.
// - xt endpoints (at the app's LoginEntity.xtinterface, param decrypted with key slot 2, answers
//   encrypted with slot 2): wdbj_bjlb (the student's classes, or one class by classid), wdbj_bjkc
//   (the courses of a class: course/course.json's and classes.json's), cou_pl (a course's comments,
//   newest first, pages of pagenum from the 0-based currpage), cou_addpl (stores a comment),
//   relatedCourses (the courses related to one, 1-based pages).
// - QR targets (the config's qrcode patterns): portal.example/qr/login and /qr/auth check the
//   payload the app encrypts with the config's login key; /qr/sfrz checks the AES slot 2 time;
//   training.example/jzpx/* and portal.example/qr/scan are plain pages; the training sign-in
//   (jzpx.portal.example) and the questionnaire request (wenjuan.portal.example) decrypt their param
//   and answer with slot 2, the questionnaire with the page it opens.
// - Photos: portal.example/photo/preview answers the URL of the student's stored picture (per id),
//   /photo/upload stores the multipart "param" picture, /photo/image/<stuid>/<id>.jpg serves it.
// Data: stubs/server/data/ycpx/classes.json and auth_users.json; comments, sign-ins and photos posted
// are kept in memory.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassEndpoints implements StubServer.Endpoints {
    public static final String PHOTO_BASE = "https://portal.example/photo/";
    /** How old (in seconds) an encrypted QR time may be. */
    public static final long QR_MAX_AGE = 300;

    /** couid -> the comments posted here, newest first (before the data file's). */
    public static final Map<String, List<JSONObject>> comments = new ConcurrentHashMap<String, List<JSONObject>>();
    /** The sign-ins and questionnaire requests received (decrypted params). */
    public static final List<JSONObject> signins = new CopyOnWriteArrayList<JSONObject>();
    public static final List<JSONObject> questionnaires = new CopyOnWriteArrayList<JSONObject>();
    /** "stuid|id" -> the uploaded picture. */
    public static final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();

    private static final Pattern TIMESTAMP = Pattern.compile("^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d###");

    /** Forgets every change (for tests). */
    public static void reset() {
        comments.clear();
        signins.clear();
        questionnaires.clear();
        photos.clear();
    }

    @Override
    public void register(StubServer server) {
        xt(server, "wdbj_bjlb", request -> {
            JSONObject p = request.paramJson(2);
            String classid = p.optString("classid", "");
            JSONArray items = new JSONArray();
            JSONArray classes = data().getJSONArray("classes");
            for (int i = 0; i < classes.length(); i++) {
                JSONObject c = classes.getJSONObject(i);
                boolean member = contains(c.getJSONArray("students"), p.optString("stuid"));
                if (member && (classid.isEmpty() || classid.equals(c.getString("classid")))) {
                    JSONObject item = new JSONObject(c.toString());
                    item.remove("students");
                    items.put(item);
                }
            }
            return StubServer.Reply.result(2, 0, "成功", new JSONObject().put("items", items));
        });
        xt(server, "wdbj_bjkc", request -> {
            JSONObject p = request.paramJson(2);
            if (!member(p.optString("stuid"), p.optString("classid"))) {
                return StubServer.Reply.result(2, 1, "您不是该班级的学员", null);
            }
            JSONArray items = new JSONArray();
            for (JSONObject course : courses()) {
                if (course.getString("classid").equals(p.optString("classid"))) {
                    items.put(row(course));
                }
            }
            return StubServer.Reply.result(2, 0, "成功", new JSONObject().put("items", items));
        });
        xt(server, "cou_pl", request -> {
            JSONObject p = request.paramJson(2);
            List<JSONObject> all = comments(p.optString("couid"));
            int size = p.getInt("pagenum");
            int from = Math.min(all.size(), p.getInt("currpage") * size);
            JSONArray items = new JSONArray(all.subList(from, Math.min(all.size(), from + size)));
            return StubServer.Reply.result(2, 0, "成功", new JSONObject().put("items", items));
        });
        xt(server, "cou_addpl", request -> {
            JSONObject p = request.paramJson(2);
            String content = p.optString("content").trim();
            String name = uname(p.optString("stuid"));
            if (content.isEmpty() || name == null || course(p.optString("couid")) == null) {
                return StubServer.Reply.result(2, 1, content.isEmpty() ? "评论内容不能为空" : "评论失败", null);
            }
            List<JSONObject> posted = comments.computeIfAbsent(p.getString("couid"), k -> new CopyOnWriteArrayList<JSONObject>());
            posted.add(0, new JSONObject().put("id", "P" + System.nanoTime()).put("couid", p.getString("couid"))
                    .put("stuid", p.getString("stuid")).put("stuname", name).put("plnr", content)
                    .put("plsj", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            return StubServer.Reply.result(2, 0, "评论成功", null);
        });
        xt(server, "relatedCourses", request -> {
            JSONObject p = request.paramJson(2);
            JSONArray related = data().getJSONObject("related").optJSONArray(p.optString("couid"));
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (int i = 0; related != null && i < related.length(); i++) {
                rows.add(row(course(related.getString(i))));
            }
            int size = Integer.parseInt(p.getString("pagenum"));
            int from = Math.min(rows.size(), (Integer.parseInt(p.getString("currpage")) - 1) * size);
            return StubServer.Reply.result(2, 0, "成功", new JSONObject()
                    .put("items", new JSONArray(rows.subList(from, Math.min(rows.size(), from + size)))));
        });

        // ---- QR code targets ----
        server.on("portal.example", "/qr/login", request -> {
            JSONObject p = loginPayload(request);
            boolean ok = p.optString("token").equals(request.field("token")) && p.optInt("scantype") == 1;
            return page(ok && fresh(p) ? "扫码登录成功：" + uname(p.getString("stuid")) : "扫码登录失败");
        });
        server.on("portal.example", "/qr/auth", request -> {
            JSONObject p = loginPayload(request);
            boolean ok = "/qr/auth".equals(p.optString("path")) && p.optString("id").equals(request.field("id"))
                    && p.optString("stuname").equals(uname(p.optString("stuid")));
            return page(ok && fresh(p) ? "授权成功：" + p.getString("stuname") : "授权失败");
        });
        server.on("portal.example", "/qr/sfrz", request -> {
            String tm = StubServer.decrypt(request.field("tm"), StubServer.key(2), StubServer.iv(2));
            long age = (System.currentTimeMillis() - new SimpleDateFormat("yyyyMMddHHmmss").parse(tm).getTime()) / 1000;
            boolean ok = uname(request.field("stuid")) != null && !request.field("imie").isEmpty() && age < QR_MAX_AGE;
            return page(ok ? "身份认证成功：" + uname(request.field("stuid")) : "身份认证失败");
        });
        server.on("portal.example", "/qr/scan", request -> page("扫码结果"));
        server.on("training.example", "/jzpx/", request -> page("集中培训"));
        server.on("jzpx.portal.example", "/SysJZPX/modapp/app.do", request -> {
            JSONObject p = request.paramJson(2);
            String training = data().getJSONObject("signins").optString(p.optString("returnparam"), "");
            if (!"sys_xyqd".equals(request.field("cmd")) || training.isEmpty() || uname(p.optString("stuid")) == null) {
                return StubServer.Reply.result(2, 1, "签到失败：无效的签到码", null);
            }
            signins.add(p);
            return StubServer.Reply.result(2, 0, "签到成功：" + training, null);
        });
        server.on("wenjuan.portal.example", "/SysRWDCWJ/modewm/appewm.do", request -> {
            JSONObject p = request.paramJson(2);
            String ewmid = p.optString("ewmid");
            if (!"stu_dcwj".equals(request.field("cmd")) || !data().getJSONObject("questionnaires").has(ewmid)) {
                return StubServer.Reply.result(2, 1, "问卷不存在", null);
            }
            questionnaires.add(p);
            return StubServer.Reply.result(2, 0, "成功", new JSONObject()
                    .put("rtnUrl", "https://wenjuan.portal.example/SysRWDCWJ/wj/" + ewmid + ".html?stuid=" + p.optString("stuid")));
        });
        server.on("wenjuan.portal.example", "/SysRWDCWJ/wj/", request -> {
            String ewmid = request.path.substring("/SysRWDCWJ/wj/".length()).replace(".html", "");
            return page(data().getJSONObject("questionnaires").optString(ewmid, "问卷不存在"));
        });

        // ---- photos ----
        server.on("portal.example", "/photo/preview", request -> {
            JSONObject p = request.paramJson(2);
            String key = p.optString("stuid") + "|" + p.optString("id");
            return StubServer.Reply.result(2, 0, "成功", new JSONObject()
                    .put("data", photos.containsKey(key) ? PHOTO_BASE + "image/" + p.optString("stuid") + "/" + p.optString("id") + ".jpg" : ""));
        });
        server.on("portal.example", "/photo/upload", request -> {
            String type = request.headers.get("Content-Type").get(0);
            String raw = multipartField(request.body, type.substring(type.indexOf("boundary=") + 9), "param");
            String text = StubServer.decrypt(raw, StubServer.key(2), StubServer.iv(2));
            Matcher m = TIMESTAMP.matcher(text);
            JSONObject p = new JSONObject(m.find() ? text.substring(m.end()) : text);
            byte[] picture = Base64.getDecoder().decode(p.optString("picStream"));
            if (picture.length == 0 || uname(p.optString("stuid")) == null) {
                return StubServer.Reply.result(2, 1, "照片上传失败", null);
            }
            photos.put(p.getString("stuid") + "|" + p.optString("id"), picture);
            return StubServer.Reply.result(2, 0, "照片上传成功", null);
        });
        server.on("portal.example", "/photo/image/", request -> {
            String name = request.path.substring("/photo/image/".length()).replace(".jpg", "");
            byte[] picture = photos.get(name.replace('/', '|'));
            return picture == null ? StubServer.Reply.text("no picture").status(404) : StubServer.Reply.bytes(picture, "image/jpeg");
        });
    }

    /** Registers an xt endpoint at the auth server's base, which sign-in hands out as xtinterface. */
    private static void xt(StubServer server, String name, StubServer.Handler handler) {
        String rest = AuthEndpoints.BASE_URL.substring("https://".length());
        server.on(rest.substring(0, rest.indexOf('/')), rest.substring(rest.indexOf('/')) + name, handler);
    }

    private static JSONObject data() throws Exception {
        return StubServer.readJson("ycpx/classes.json");
    }

    private static boolean member(String stuid, String classid) throws Exception {
        JSONArray classes = data().getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = classes.getJSONObject(i);
            if (c.getString("classid").equals(classid)) {
                return contains(c.getJSONArray("students"), stuid);
            }
        }
        return false;
    }

    private static boolean contains(JSONArray list, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** The courses of course/course.json and of classes.json. */
    private static List<JSONObject> courses() throws Exception {
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (JSONArray list : new JSONArray[]{StubServer.readJson("course/course.json").getJSONArray("courses"), data().getJSONArray("courses")}) {
            for (int i = 0; i < list.length(); i++) {
                all.add(list.getJSONObject(i));
            }
        }
        return all;
    }

    private static JSONObject course(String couid) throws Exception {
        for (JSONObject course : courses()) {
            if (course.getString("couid").equals(couid)) {
                return course;
            }
        }
        return null;
    }

    private static JSONObject row(JSONObject course) throws Exception {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"couid", "classid", "couname", "uplinetime", "coupicurl"}) {
            row.put(key, course.optString(key, ""));
        }
        return row;
    }

    /** A course's comments: those posted here, then the data file's, numbered. */
    private static List<JSONObject> comments(String couid) throws Exception {
        List<JSONObject> all = new ArrayList<JSONObject>(comments.getOrDefault(couid, new ArrayList<JSONObject>()));
        JSONArray seeded = data().getJSONObject("comments").optJSONArray(couid);
        for (int i = seeded == null ? -1 : seeded.length() - 1; i >= 0; i--) {
            JSONObject c = new JSONObject(seeded.getJSONObject(i).toString());
            all.add(c.put("id", couid + "-" + (i + 1)).put("couid", couid).put("stuname", uname(c.getString("stuid"))));
        }
        return all;
    }

    private static String uname(String stuid) throws Exception {
        JSONArray users = new JSONArray(new String(Files.readAllBytes(StubServer.data("auth_users.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("stuid").equals(stuid)) {
                return users.getJSONObject(i).getString("uname");
            }
        }
        return null;
    }

    /** The login/auth QR "param": the config's login key over URL-safe Base64 (- for +, _ for /). */
    private static JSONObject loginPayload(StubServer.Request request) throws Exception {
        String param = request.field("param").replace('-', '+').replace('_', '/');
        return new JSONObject(StubServer.decrypt(param, StubServer.LOGIN_KEY, StubServer.LOGIN_IV));
    }

    private static boolean fresh(JSONObject payload) throws Exception {
        return Math.abs(System.currentTimeMillis() / 1000 - payload.getLong("time")) < QR_MAX_AGE
                && !payload.optString("deviceid").isEmpty() && payload.optInt("appid") == 11 && uname(payload.optString("stuid")) != null;
    }

    private static StubServer.Reply page(String text) {
        return StubServer.Reply.html("<html><head><meta charset=\"utf-8\"></head><body><p id=\"result\">" + text + "</p></body></html>");
    }

    /** The value of one text field of a multipart/form-data body. */
    static String multipartField(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.UTF_8);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"" + name + "\"")) {
                String value = part.substring(split + 4);
                return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }
}
