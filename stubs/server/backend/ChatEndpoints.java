// Stand-in endpoints of the live-scene chat server (chat.livescenes.example), for the chat history
// and viewer list API (com.pelrinex.livescenes.net): a chat token per user and room
// (/api/chat/token, 404 for a room not in ROOMS), the room's chat messages (/api/chat/history: needs
// that token, and for staff user types also the same token in the "ssotogentoken" header; "desc"
// newest first, withTime keeps the messages before that time, page from 1 with pageSize) and its
// viewers, all or one group's (/api/live/viewers). Answers are {code: 200, data} or {code, message}
// with the HTTP status. Rooms, messages and viewers are fixed below; tokens are kept in memory.
package backend;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatEndpoints implements StubServer.Endpoints {
    public static final String HOST = "chat.livescenes.example";
    public static final String ROOM = "3151318";
    /** Room -> its messages, oldest first ({id, time, user: {userId, nick}, content}). */
    public static final Map<String, JSONArray> ROOMS = new ConcurrentHashMap<String, JSONArray>();
    /** Room -> its viewers ({userId, nick, userType, groupId or null}). */
    public static final Map<String, JSONArray> VIEWERS = new ConcurrentHashMap<String, JSONArray>();
    /** "room|user" -> token issued */
    public static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    static {
        try {
            fill();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill() throws Exception {
        JSONArray messages = new JSONArray();
        String[][] texts = {{"u1", "小明", "老师好"}, {"u2", "小红", "能听到"}, {"t1", "王老师", "开始上课"},
                {"u1", "小明", "好的"}, {"u3", "小刚", "收到"}};
        for (int i = 0; i < texts.length; i++) {
            messages.put(new JSONObject().put("id", "m" + (i + 1)).put("time", 1000L * (i + 1))
                    .put("user", new JSONObject().put("userId", texts[i][0]).put("nick", texts[i][1]))
                    .put("content", texts[i][2]));
        }
        ROOMS.put(ROOM, messages);
        JSONArray viewers = new JSONArray();
        String[][] people = {{"u1", "小明", "student", "g1"}, {"u2", "小红", "student", "g2"},
                {"u3", "小刚", "student", "g1"}, {"t1", "王老师", "teacher", null}};
        for (String[] p : people) {
            viewers.put(new JSONObject().put("userId", p[0]).put("nick", p[1]).put("userType", p[2])
                    .put("groupId", p[3] == null ? JSONObject.NULL : p[3]));
        }
        VIEWERS.put(ROOM, viewers);
    }

    private static StubServer.Reply fail(int code, String message) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("code", code).put("message", message)).status(code);
    }

    private static StubServer.Reply ok(JSONObject data) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("code", 200).put("data", data));
    }

    @Override
    public void register(StubServer server) {
        server.on(HOST, "/api/chat/token", request -> {
            String room = request.field("roomId");
            String user = request.field("userId");
            if (room == null || user == null || !ROOMS.containsKey(room)) {
                return fail(404, "room not found");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(room + "|" + user, token);
            return ok(new JSONObject().put("token", token));
        });
        server.on(HOST, "/api/chat/history", request -> {
            String room = request.field("roomId");
            String token = tokens.get(room + "|" + request.field("userId"));
            if (token == null || !token.equals(request.field("token"))) {
                return fail(403, "bad token");
            }
            String userType = null;
            JSONArray viewers = VIEWERS.get(room);
            for (int i = 0; i < viewers.length(); i++) {
                if (viewers.getJSONObject(i).getString("userId").equals(request.field("userId"))) {
                    userType = viewers.getJSONObject(i).getString("userType");
                }
            }
            boolean staff = userType != null && !userType.equals("student");
            java.util.List<String> sso = request.headers.get("Ssotogentoken");
            if (staff != (sso != null) || (sso != null && !token.equals(sso.get(0)))) {
                return fail(403, "bad ssotogentoken");
            }
            String withTime = request.field("withTime");
            JSONArray all = ROOMS.get(room);
            JSONArray chosen = new JSONArray();
            boolean desc = "desc".equals(request.field("type"));
            for (int i = 0; i < all.length(); i++) {
                JSONObject message = all.getJSONObject(desc ? all.length() - 1 - i : i);
                if (withTime == null || message.getLong("time") < Long.parseLong(withTime)) {
                    chosen.put(message);
                }
            }
            int size = Integer.parseInt(request.field("pageSize"));
            int page = request.field("page") == null ? 1 : Integer.parseInt(request.field("page"));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(chosen.length(), page * size); i++) {
                list.put(chosen.get(i));
            }
            return ok(new JSONObject().put("list", list));
        });
        server.on(HOST, "/api/live/viewers", request -> {
            JSONArray viewers = VIEWERS.get(String.valueOf(request.field("roomId")));
            if (viewers == null) {
                return fail(404, "room not found");
            }
            String group = request.field("groupId");
            JSONArray list = new JSONArray();
            for (int i = 0; i < viewers.length(); i++) {
                JSONObject viewer = viewers.getJSONObject(i);
                if (group == null || group.equals(viewer.opt("groupId"))) {
                    list.put(viewer);
                }
            }
            return ok(new JSONObject().put("count", list.length()).put("list", list));
        });
    }
}
