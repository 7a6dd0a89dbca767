// Stand-in endpoints of the live-learning reports that PlayerLiveLog sends (the live room,
// YcpxLiveActivity): i.service.example/online/live?cmd=<0 open|1 progress|2 close> with the learning
// report as JSON, and live.service.example/appentry/live/setAppLivetime with the live-time report
// (form "param", key slot 1, "<ms>###" prefix). Both are kept in memory; per live guid the viewing
// time is the time between its first and its latest live-time report (their timestamps).
package backend;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class LiveEndpoints implements StubServer.Endpoints {

    /** The learning reports received, each with its "cmd" added. */
    public static final List<JSONObject> learningReports = new CopyOnWriteArrayList<JSONObject>();
    /** The live-time reports received, decrypted. */
    public static final List<JSONObject> liveReports = new CopyOnWriteArrayList<JSONObject>();
    /** Live guid -> viewing time in ms (latest minus first live-time report). */
    public static final Map<String, Long> viewingTime = new ConcurrentHashMap<String, Long>();
    private static final Map<String, Long> firstReport = new ConcurrentHashMap<String, Long>();

    @Override
    public void register(StubServer server) {
        server.on("i.service.example", "/online/live", request -> {
            String cmd = request.field("cmd");
            if (cmd == null || !cmd.matches("[012]")) {
                return StubServer.Reply.result(0, 1, "unknown cmd", null);
            }
            JSONObject report = new JSONObject(request.text());
            report.put("cmd", Integer.parseInt(cmd));
            learningReports.add(report);
            return StubServer.Reply.result(0, 0, "ok", null);
        });
        server.on("live.service.example", "/appentry/live/setAppLivetime", request -> {
            JSONObject report = new JSONObject(request.param(1));
            String guid = report.optString("guid", "");
            if (guid.isEmpty() || report.optString("liveid", "").isEmpty()) {
                return StubServer.Reply.result(1, 1, "missing guid or liveid", null);
            }
            long ts = report.getLong("ts");
            Long first = firstReport.putIfAbsent(guid, ts);
            viewingTime.put(guid, first == null ? 0 : ts - first);
            liveReports.add(report);
            return StubServer.Reply.result(1, 0, "ok", null);
        });
    }
}
