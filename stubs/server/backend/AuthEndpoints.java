// Stand-in endpoints of the auth server (https://auth.example/app/, the config's url_auth_master): device
// binding (bindquery, sendmsg, bind, unbind), password login (pwdlogin), token sync (sync), push-token bind
// (push/bind), and the message and announcement fetches (message/query, notify/init, notify/query). Each
// takes the form field param (key slot 1, timestamp 1) and answers {rtncode, rtnmsg, item|items} in key
// slot 1 (rtncode 0 = done). Users, messages and announcements come from stubs/server/data
// (auth_users.json, messages.json, notices.json); bound devices, SMS codes "sent" and tokens issued are
// kept in memory.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthEndpoints implements StubServer.Endpoints {
    public static final int ERROR_USER = 11;      // no user with that name, id number and phone
    public static final int ERROR_CODE = 12;      // wrong or no SMS code
    public static final int ERROR_NOBIND = 13;    // device not bound to that user
    public static final int ERROR_PASSWORD = 14;  // wrong password
    public static final int ERROR_TOKEN = 15;     // unknown or expired app token
    public static final int ERROR_PARAM = 16;     // a required field is missing

    /** Lifetimes in seconds of the tokens issued. */
    public static final long APP_TOKEN_LIFE = 8 * 24 * 3600;
    public static final long UAA_TOKEN_LIFE = 24 * 3600;
    /** Announcement polling settings sent by notify/init. */
    public static final int NOTIFY_POLL_SECONDS = 60;
    public static final int NOTIFY_THRESHOLD = 100;
    public static final int NOTIFY_PAGE_SIZE = 20;

    /** Where the stand-in answers: the auth server's base URL, also handed out as xturl/xtinterface. */
    public static final String BASE_URL = "https://auth.example/app/";

    private static final Map<String, JSONObject> users = new ConcurrentHashMap<>();     // stuid -> user
    private static JSONArray messages = new JSONArray();
    private static JSONArray notices = new JSONArray();
    /** device id -> bound stuid */
    public static final Map<String, String> devices = new ConcurrentHashMap<>();
    /** phone -> the last SMS code "sent" to it (what the user would read on the phone) */
    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** app token -> stuid; app token -> expiry (Unix seconds) */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    /** device id -> push token bound */
    public static final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    @Override
    public void register(StubServer server) {
        try {
            JSONArray list = read("auth_users.json");
            for (int i = 0; i < list.length(); i++) {
                JSONObject user = list.getJSONObject(i);
                users.put(user.getString("stuid"), user);
            }
            messages = read("messages.json");
            notices = read("notices.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.on("auth.example", "/app/", request -> {
            JSONObject reply = handle(request.path.substring("/app/".length()), request.paramJson(1));
            if (reply == null) {
                return StubServer.Reply.text("no endpoint " + request.path).status(404);
            }
            return StubServer.Reply.result(1, reply.getInt("rtncode"), reply.getString("rtnmsg"), reply);
        });
    }

    private static JSONArray read(String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(StubServer.data(name).toPath()), StandardCharsets.UTF_8));
    }

    /** Answers one endpoint (the path below url_auth_master, e.g. "pwdlogin"); null for an unknown one. */
    static JSONObject handle(String endpoint, JSONObject p) throws JSONException {
        switch (endpoint) {
            case "bindquery": return bindquery(p);
            case "sendmsg": return sendmsg(p);
            case "bind": return bind(p);
            case "pwdlogin": return pwdlogin(p);
            case "sync": return sync(p);
            case "push/bind": return pushBind(p);
            case "unbind": return unbind(p);
            case "message/query": return messageQuery(p);
            case "notify/init": return notifyInit(p);
            case "notify/query": return notifyQuery(p);
            default: return null;
        }
    }

    private static JSONObject reply(int code, String message) throws JSONException {
        return new JSONObject().put("rtncode", code).put("rtnmsg", message);
    }

    private static JSONObject ok(JSONObject item) throws JSONException {
        return reply(0, "").put("item", item);
    }

    private static JSONObject findUser(String uname, String idnum, String phone) {
        for (JSONObject user : users.values()) {
            if (user.optString("uname").equals(uname) && user.optString("idnum").equalsIgnoreCase(idnum)
                    && user.optString("phone").equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject bindquery(JSONObject p) throws JSONException {
        String imei = p.optString("imei");
        if (imei.isEmpty()) return reply(ERROR_PARAM, "缺少设备号");
        String stuid = devices.get(imei);
        if (stuid == null) return ok(new JSONObject().put("isbind", 0));
        JSONObject user = users.get(stuid);
        return ok(new JSONObject().put("isbind", 1).put("stuid", stuid).put("uname", user.getString("uname"))
                .put("idnum", user.getString("idnum")).put("phone", user.getString("phone")));
    }

    private static JSONObject sendmsg(JSONObject p) throws JSONException {
        String phone = p.optString("phone");
        if (findUser(p.optString("uname"), p.optString("idnum"), phone) == null) {
            return reply(ERROR_USER, "姓名、身份证号与手机号不匹配");
        }
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return ok(new JSONObject().put("phone", phone));
    }

    private static JSONObject bind(JSONObject p) throws JSONException {
        String phone = p.optString("phone");
        String imei = p.optString("imei");
        if (imei.isEmpty()) return reply(ERROR_PARAM, "缺少设备号");
        String code = codes.get(phone);
        if (code == null || !code.equals(p.optString("code"))) return reply(ERROR_CODE, "验证码错误");
        JSONObject user = findUser(p.optString("uname"), p.optString("idnum"), phone);
        if (user == null) return reply(ERROR_USER, "姓名、身份证号与手机号不匹配");
        codes.remove(phone);
        devices.put(imei, user.getString("stuid"));
        return ok(new JSONObject().put("stuid", user.getString("stuid")).put("uname", user.getString("uname")));
    }

    private static JSONObject pwdlogin(JSONObject p) throws JSONException {
        String stuid = p.optString("stuid");
        if (!stuid.equals(devices.get(p.optString("imei")))) return reply(ERROR_NOBIND, "本设备未绑定该用户");
        JSONObject user = users.get(stuid);
        if (!user.getString("passwd").equals(p.optString("passwd"))) return reply(ERROR_PASSWORD, "密码错误，请重新输入");
        return ok(login(stuid));
    }

    /** The login item for a user (what pwdlogin answers): profile, fresh tokens, server time. */
    public static JSONObject login(String stuid) throws JSONException {
        JSONObject user = users.get(stuid);
        JSONObject item = tokens(stuid).put("stuid", stuid).put("stuname", user.getString("uname"))
                .put("authtype", 1).put("xtid", "11").put("xturl", BASE_URL).put("xtinterface", BASE_URL)
                .put("xthome", "home_new").put("xthomedebug", "debug_new");
        for (String key : new String[]{"idnum", "phone", "psncode", "fenyuan", "fenyuanurl", "gwid", "zyid", "rylb", "right"}) {
            item.put(key, user.getString(key));
        }
        return item;
    }

    private static JSONObject tokens(String stuid) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        String appToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(appToken, stuid);
        tokenExpiry.put(appToken, now + APP_TOKEN_LIFE);
        return new JSONObject().put("app_token", appToken).put("app_token_expire", now + APP_TOKEN_LIFE)
                .put("uaa_token", UUID.randomUUID().toString().replace("-", ""))
                .put("uaa_token_expire", now + UAA_TOKEN_LIFE).put("servertime", now);
    }

    /** The user an app token was issued to, or null when it is unknown or expired. */
    private static String tokenUser(String appToken) {
        Long expiry = tokenExpiry.get(appToken);
        if (expiry == null || expiry < System.currentTimeMillis() / 1000) return null;
        return tokens.get(appToken);
    }

    private static JSONObject sync(JSONObject p) throws JSONException {
        String stuid = p.optString("stuid");
        if (!stuid.equals(tokenUser(p.optString("app_token")))) return reply(ERROR_TOKEN, "登录已失效，请重新登录");
        return ok(tokens(stuid));
    }

    private static JSONObject pushBind(JSONObject p) throws JSONException {
        String deviceid = p.optString("deviceid");
        if (deviceid.isEmpty()) return reply(ERROR_PARAM, "缺少设备号");
        pushTokens.put(deviceid, p.optString("pushtoken"));
        return ok(new JSONObject());
    }

    private static JSONObject unbind(JSONObject p) throws JSONException {
        String imei = p.optString("imei");
        if (!p.optString("stuid").equals(devices.get(imei))) return reply(ERROR_NOBIND, "本设备未绑定该用户");
        devices.remove(imei);
        return ok(new JSONObject());
    }

    /** The user's messages newer than lastmid, oldest first, at most count. */
    private static JSONObject messageQuery(JSONObject p) throws JSONException {
        String stuid = p.optString("stuid");
        if (!stuid.equals(tokenUser(p.optString("app_token")))) return reply(ERROR_TOKEN, "登录已失效，请重新登录");
        int lastmid = p.optInt("lastmid", 0);
        int count = p.optInt("count", 100);
        JSONArray items = new JSONArray();
        for (int i = 0; i < messages.length() && items.length() < count; i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getString("tstuid").equals(stuid) && message.getInt("mid") > lastmid) items.put(message);
        }
        return reply(0, "").put("items", items);
    }

    private static boolean noticeFor(JSONObject notice, String corp) {
        String to = notice.optString("corp");
        return to.isEmpty() || to.equals(corp);
    }

    private static JSONObject notifyInit(JSONObject p) throws JSONException {
        if (tokenUser(p.optString("token")) == null) return reply(ERROR_TOKEN, "登录已失效，请重新登录");
        int total = 0;
        for (int i = 0; i < notices.length(); i++) {
            if (noticeFor(notices.getJSONObject(i), p.optString("pk_corp"))) total++;
        }
        JSONObject item = new JSONObject().put("zs", total).put("pd", NOTIFY_POLL_SECONDS)
                .put("lxzd", NOTIFY_THRESHOLD).put("pagesize", NOTIFY_PAGE_SIZE);
        return reply(0, "").put("items", new JSONArray().put(item));
    }

    /** The announcements for the user's company newer than lastxxid, oldest first, at most pagesize. */
    private static JSONObject notifyQuery(JSONObject p) throws JSONException {
        if (tokenUser(p.optString("token")) == null) return reply(ERROR_TOKEN, "登录已失效，请重新登录");
        int last = Integer.parseInt(p.optString("lastxxid", "0"));
        int size = Integer.parseInt(p.optString("pagesize", String.valueOf(NOTIFY_PAGE_SIZE)));
        JSONArray items = new JSONArray();
        for (int i = 0; i < notices.length() && items.length() < size; i++) {
            JSONObject notice = notices.getJSONObject(i);
            if (notice.getInt("nid") > last && noticeFor(notice, p.optString("pk_corp"))) items.put(notice);
        }
        return reply(0, "").put("items", items);
    }
}
