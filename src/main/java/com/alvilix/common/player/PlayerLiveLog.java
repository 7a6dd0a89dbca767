/*
 * Tracks one playback session's play time and coverage and reports them to two endpoints. The
 * constructor leaves the session INVALID. init gives it a random guid, status NEW, a fresh
 * calculagraph and coverage, and the caller's external map. init_live stores the room identity
 * used by the live report. While playing, update, start and stop drive the timer and coverage.
 * report then posts the learning map as JSON and an encrypted live payload as a form, each on its
 * own ServiceRequestAsync. getExternalXml is a static helper that builds the kind of external map
 * init takes.
 */
package com.alvilix.common.player;

import android.content.Context;

import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;

import java.util.HashMap;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PlayerLiveLog {
    public static final String logTag = "PlayerLiveLog";
    /**
     * The %d is filled with the status passed to report_learning, so each status posts to its own
     * cmd value.
     */
    public static final String URL_FORMAT_LEARNING_REPORT = "https://i.service.example/online/live?cmd=%d";
    public static final String URL_FORMAT_LIVE_REPORT = "https://live.service.example/appentry/live/setAppLivetime";

    /**
     * status starts at INVALID and only init moves it off. report_learning sends nothing while it
     * stays INVALID; the other values come in through report.
     */
    public static final int LEARNING_STATUS_INVALID   = -1;
    public static final int LEARNING_STATUS_NEW       = 0;
    public static final int LEARNING_STATUS_LEARNING  = 1;
    public static final int LEARNING_STATUS_COMPLETED = 2;

    /**
     * Static, so there is one value per process. getExternalXml sends it as params, prefixed by
     * "A.", so an empty name gives just "A.".
     */
    public static String VERSION_NAME = "";
    public static int VERSION_CODE = 0;
    public Context context;
    /**
     * Mode 0 serves the learning report and mode 1 the live report. The one-argument constructor
     * also sets resultMode to that value, which picks how the reply is decoded.
     */
    public ServiceRequestAsync learningRequest = new ServiceRequestAsync(0);
    public ServiceRequestAsync liveRequest = new ServiceRequestAsync(1);

    /**
     * 获取扩展字段
     *
     * @param stuid      - 学生id
     * @param sname      - 学生姓名
     * @param idnum      - 学生用户ID
     * @param classid    - 班级id
     * @param lessonid   - 课程id
     * @param courseid   - 场景id
     * @param fenyuanid  - 分院id
     * @param jobid      - jobid
     * @param proid      - proid
     * @param bk         - bk
     * @param rybs       - rybs
     * @param deviceid   - 设备ID
     * @param appId      - 应用ID
     * @param network    - 网络类型
     * @param paramdata  - 参数
     * @return           - 扩展字段
     */
    public static HashMap<String, Object> getExternalXml(String stuid,
                                                         String sname,
                                                         String idnum,
                                                         String classid,
                                                         String lessonid,
                                                         String courseid,
                                                         String fenyuanid,
                                                         String jobid,
                                                         String proid,
                                                         String bk,
                                                         String rybs,
                                                         String deviceid,
                                                         int appId,
                                                         int network,
                                                         String paramdata)
    {
        // With no lesson, callers get null instead of a map that lacks lessonid.
        if (lessonid == null || lessonid.isEmpty()) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("stuid", stuid);
        map.put("sname", sname);
        map.put("idnum", idnum);
        map.put("deviceid", deviceid);
        map.put("lessonid", lessonid);
        map.put("classid", classid);
        map.put("courseid", courseid);
        // type is always 0 here. getReportMap later adds or overwrites guid, courseid and the
        // progress fields in this same map.
        map.put("type", 0);
        map.put("fenyuanid", fenyuanid);
        map.put("jobid", jobid);
        map.put("proid", proid);
        map.put("bk", bk);
        map.put("rybs", rybs);
        map.put("params", "A." + VERSION_NAME);
        map.put("appid", appId);
        map.put("network", network);
        map.put("paramdata", paramdata);
        return map;
    }

    /**
     * Progress state copied into the report map; each report_learning call overwrites status,
     * position and totaltime.
     */
    public int status;
    public int pass;
    public int position;
    public int totaltime;
    public int validduration;
    public int network;
    public int type;
    public String lid;
    public String cid;
    public String fenyuan;
    public String stuid;
    public String classid;
    public String verify1;
    public String verify2;
    public String clipname;
    public PlayerCalculagraph calculagraph;
    public PlayerCoverage coverage;
    public HashMap<String, Object> external;

    /**
     * Identity for the live report, set only by init_live. Fields still null are left out of the
     * JSON, because JSONObject.put with a null value drops the key.
     */
    public String guid;
    public String userid;
    public String nickname;
    public String liveid;
    public String roomid;
    public String paramdata;

    /**
     * INVALID keeps report_learning silent until init runs; network defaults to 100.
     */
    public PlayerLiveLog() {
        status = LEARNING_STATUS_INVALID;
        network = 100;
    }

    public void init(String stuid, String fenyuan, String classid, String cid, String clipname, int position, int totaltime, int clength, String coverage, int pass, int type, HashMap<String, Object> external, Context context){
        // Each init gets a new random guid, so every session is reported under its own id even
        // when the same clip is reopened.
        lid = UUID.randomUUID().toString();
        status = LEARNING_STATUS_NEW;
        this.stuid = stuid;
        this.fenyuan = fenyuan;
        this.classid = classid;
        this.cid = cid;
        this.clipname = clipname;

        calculagraph = new PlayerCalculagraph();
        // Coverage is rebuilt from the saved coverage string and clip length clength, and the
        // timer starts fresh. init must therefore run before start, stop, update, free or
        // report_learning.
        this.coverage = new PlayerCoverage(coverage, clength);
        this.position = position;
        this.totaltime = totaltime;
        this.pass = pass;
        this.type = type;
        this.validduration = 0;
        this.verify1 = "";
        this.verify2 = "";
        // The map is kept by reference, and getReportMap writes into it.
        this.external = external;
        this.context = context;
    }

    public void init_live(String guid, String userid,String nickname,String liveid,String roomid){
        this.guid = guid;
        this.userid = userid;
        this.nickname = nickname;
        this.liveid = liveid;
        this.roomid = roomid;
    }

    /**
     * Needs init first. Resets coverage with its own count and stops the timer, leaving the other
     * fields as they are.
     */
    public void free(){
        coverage.reset(coverage.getCount());
        calculagraph.stop();
    }

    /**
     * Builds the learning report by writing into the external map itself and returning it, so
     * repeated calls overwrite the same entries.
     */
    public HashMap<String, Object> getReportMap(){
        int time = (int)calculagraph.getTotalTime();
        int percent = coverage.getPercent();
        // The covered share of the clip, capped by the timer total. For example, totaltime 600
        // with percent 50 gives 300, and a timer total of 200 lowers it to 200. Integer division
        // truncates the result.
        int validduration = totaltime * percent / 100;
        validduration = Math.min(time, validduration);

        // lid from init goes out as guid, and courseid from getExternalXml is replaced by cid.
        external.put("guid", lid);
        external.put("courseid", cid);
        external.put("status", status);
        external.put("duration", time);
        external.put("coverage", coverage.getString());
        external.put("coveragecount", 100);
        external.put("percent", percent);
        external.put("pass", pass);
        external.put("position", position);
        external.put("totaltime", totaltime);
        external.put("validduration", validduration);
        return external;
    }

    public int getStatus(){
        return status;
    }

    /**
     * Sends both reports back to back. The learning one is skipped while status is INVALID; the
     * live one never is.
     */
    public void report(int status, int position, int totaltime){
        report_learning( status,  position,  totaltime);
        report_live();
    }

    /**
     * Returns the live identity plus a millisecond ts as JSON text, or an empty string if building
     * it throws.
     */
    public String build_param_request() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("guid",guid);
            obj.put("userid",userid);
            obj.put("nickname",nickname);
            obj.put("liveid",liveid);
            obj.put("roomid",roomid);
            obj.put("ts", System.currentTimeMillis());
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void report_learning(int status, int position, int totaltime){
        if(this.status == LEARNING_STATUS_INVALID) {
            return;
        }

        // openPost refuses while a call is in flight, so a busy request is swapped for a new one.
        // The old call keeps running and its reply still reaches its own listener.
        if(learningRequest.isRequesting()) {
            learningRequest = new ServiceRequestAsync(0);
        }

        // These are stored before getReportMap so that the map carries the new values.
        this.status = status;
        this.position = position;
        this.totaltime = totaltime;
        JSONObject obj = new JSONObject(getReportMap());
        // Errors are not toasted and replies are parsed; the listener only reads result.code.
        learningRequest.setRequestListener(context, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int requestId, int requestStatus, ServiceRequestResult result, String info) {
                int id = result.code;
            }
        }, false, true);
        // status goes into the URL as cmd and is also the request id handed back to the listener.
        String url = String.format(URL_FORMAT_LEARNING_REPORT, status);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        learningRequest.openPost(url, body, status);
    }

    public void report_live(){

        // The same swap as in report_learning, so a new live report is never refused because an
        // earlier one is still running.
        if(liveRequest.isRequesting()) {
            liveRequest = new ServiceRequestAsync(1);
        }
        String param = build_param_request();
        // The JSON goes through encryptParam with both mode arguments 1 and is posted as the
        // single form field param. The reply is decoded with resultMode 1 from the constructor.
        String encrypted = ServiceRequestHelper.encryptParam(param, 1, 1);
        FormBody formBody = new FormBody.Builder().add("param", encrypted).build();
        liveRequest.setRequestListener(context, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int requestId, int requestStatus, ServiceRequestResult result, String info) {
                int id = result.code;
            }
        }, false);
        // Uses request id 0 and shows no progress dialog.
        liveRequest.openPost(URL_FORMAT_LIVE_REPORT, formBody, 0, null);
    }

    public void start(){
        calculagraph.start();
    }

    public void stop(){
        calculagraph.stop();
    }

    /**
     * Sets the range 0..posttime once, on the first update that finds no range, and then marks
     * position. playing starts the timer and false stops it, so repeated calls keep the timer in
     * step with the flag.
     */
    public void update(boolean playing, int position, int posttime) {
        if(coverage.isRangerNull()){
            coverage.setRanger(0L, posttime);
        }
        coverage.setCompletePoint(position);
        if(playing) {
            calculagraph.start();
        } else {
            calculagraph.stop();
        }
    }
}
