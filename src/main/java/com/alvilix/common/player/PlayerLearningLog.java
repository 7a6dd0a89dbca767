/*
 * Holds one learning session for a clip and reports it to a server. init creates a fresh guid,
 * timer and coverage record and takes an extra map, such as one from getExternalXml. During
 * playback, update marks watched segments and starts or stops the timer. report merges session
 * values into that map through getReportMap, which adds an encrypted check string, then posts the
 * map as JSON. report does nothing until init has run and a map is present, and free clears the
 * coverage flags and stops the timer.
 */
package com.alvilix.common.player;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;

import java.util.HashMap;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PlayerLearningLog {

    public static int VERSION_CODE;
    public static String VERSION_NAME = "";
    public static final int LEARNING_STATUS_INVALID = -1;
    public static final int LEARNING_STATUS_NEW = 0;
    public static final int LEARNING_STATUS_LEARNING = 1;
    public static final int LEARNING_STATUS_COMPLETED = 2;
    public static final String URL_FORMAT_LEARNING_REPORT = "https://report.example/online/report?cmd=%d&stuid=%s&courseid=%s";
    public static String AES_LEARNINGLOG_KEY = "";
    public static String AES_LEARNINGLOG_IV = "";
    public Context context;
    public String guid;                // 学习记录唯一标识
    public String stuid;               // 学生用户ID
    public String cid;
    public String clipname;
    public String classid;
    public String fenyuan;
    public int status = LEARNING_STATUS_INVALID;   // 初始为-1（无效），init后为0
    public int network = 100;
    public PlayerCoverage coverage;    // 已学习的部分
    public PlayerCalculagraph calculagraph;     // 学习时间
    public int position;               // 当前学习位置
    public int totaltime;              // 本视频总时长
    public HashMap<String, Object> external;
    /**
     * report replaces this object while a post is still running, so a busy request is never reused
     * for a new one.
     */
    public ServiceRequestAsync request = new ServiceRequestAsync(0);
    public int type;                   // 学习记录类型
    public int validduration;
    public int pass;
    public String verify1;
    public String verify2;             // 上传前计算的加密校验串

    /**
     * Returns null when cjid is null or empty. Otherwise it builds the base map that getReportMap
     * adds session fields to. type is 0 here; getReportMap puts the session's type.
     */
    static public HashMap<String, Object> getExternalXml(String stuid, String stuname, String idnum, String classid, String cjid, String courseid, String fenyuanid, String jobid, String proid, String bk, String rybs, String devceid, int appid, int network) {

        if (null == cjid || cjid.isEmpty())
            return null;

        HashMap<String, Object> result = new HashMap<>();

        result.put("stuid", stuid);
        result.put("sname", stuname);
        result.put("idnum", idnum);
        result.put("deviceid", devceid);
        result.put("lessonid", cjid);
        result.put("classid", classid);
        result.put("courseid", courseid);
        result.put("type", 0);
        result.put("fenyuanid", fenyuanid);
        result.put("jobid", jobid);
        result.put("proid", proid);
        result.put("bk", bk);
        result.put("rybs", rybs);
        result.put("params", "A." + VERSION_NAME);
        result.put("appid", appid);
        result.put("network", network);
        return result;
    }

    public void free() {
        // Keeps the segment count but clears every flag and the time range; accumulated time is
        // kept and only the open interval is closed.
        coverage.reset(coverage.getCount());
        calculagraph.stop();
    }

    public HashMap<String, Object> getReportMap() {
        // Milliseconds from the timer, narrowed to int.
        int duration = (int) calculagraph.getTotalTime();
        int percent = coverage.getPercent();
        // Valid duration is the smaller of timed play and the watched share of totaltime. With
        // totaltime 600 and 50 percent that share is 300, so a duration of 900 reports 300.
        int percentDuration = totaltime * percent / 100;
        int validDuration = Math.min(duration, percentDuration);
        // A map without deviceid puts INVALID into the signed string.
        String deviceid = (String) external.getOrDefault("deviceid", "INVALID");
        // Fields are joined with '|' in this fixed order and encrypted into verify2 with the
        // static key and IV, so changing the order or any field changes verify2.
        String val = guid + "|" + stuid + "|" + fenyuan + "|" + cid + "|" + classid + "|" + duration + "|" + coverage.getString() + "|" + network + "|" + VERSION_CODE + "|" + deviceid;
        verify2 = ServiceRequestHelper.encryptParam(val, AES_LEARNINGLOG_KEY, AES_LEARNINGLOG_IV, 0);
        // Writes into the map passed to init itself, so it keeps these keys from one report to the
        // next.
        external.put("guid", guid);
        external.put("type", type);
        external.put("status", status);
        external.put("duration", duration);
        external.put("coverage", coverage.getString());
        external.put("coveragecount", 100);
        external.put("percent", percent);
        external.put("pass", pass);
        external.put("position", position);
        external.put("totaltime", totaltime);
        external.put("validduration", validDuration);
        external.put("verify1", verify1);
        external.put("verify2", verify2);
        return external;
    }

    public int getStatus() {
        return status;
    }

    public void init(String stuid, String fenyuan, String classid, String cid, String clipname, int position, int totaltime, int clength, String coveratage, int pass, int type, HashMap<String, Object> ext, Context con) {
        // Each init begins a new session with a random guid and a zeroed timer; coverage flags are
        // restored from the coveratage string for clength segments.
        guid = UUID.randomUUID().toString();
        status = LEARNING_STATUS_NEW;
        this.stuid = stuid;
        this.fenyuan = fenyuan;
        this.classid = classid;
        this.cid = cid;
        this.clipname = clipname;
        calculagraph = new PlayerCalculagraph();
        coverage = new PlayerCoverage(coveratage, clength);
        this.position = position;
        this.totaltime = totaltime;
        this.pass = pass;
        this.type = type;
        validduration = 0;
        verify1 = "";
        verify2 = "";       // 上传前计算
        external = ext;
        context = con;
    }

    public void report(int status, int position, int totaltime) {
        // Skipped until init has moved status off LEARNING_STATUS_INVALID.
        if (LEARNING_STATUS_INVALID == this.status)
            return;

        if (null == external)
            return;

        // A post still in flight keeps its own object, and this report uses a fresh
        // ServiceRequestAsync.
        if (request.isRequesting()) {
            request = new ServiceRequestAsync(0);
        }

        // These fields are set before getReportMap so the body carries the new status, position
        // and totaltime.
        this.status = status;
        this.position = position;
        this.totaltime = totaltime;
        JSONObject jsonBody = new JSONObject(getReportMap());
        request.setRequestListener(context, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int requestCode, int errorcode, ServiceRequestResult result, String strresult) {
                // A nonzero errorcode means the request itself failed and shows a toast. A reply
                // whose result.code is nonzero shows a dialog saying the record was rejected.
                if (errorcode == 0) {
                    // 通讯正常，应处理响应内容
                    if (result.code != 0) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                        dlg.setTitle("");
                        dlg.setMessage("学习记录汇报失败，有可能您在其他设备上开始学习或长时间中断，继续学习将无法记录学习痕迹！");
                        dlg.setNegativeButton("确定", null);
                        dlg.show();
                    }
                } else {
                    Toast.makeText(context, "访问学习痕迹服务器失败，正在重试...", Toast.LENGTH_SHORT).show();
                }
            }
        }, false, true);

        // status fills the cmd query value and is also the request code given to openPost.
        String url = String.format(URL_FORMAT_LEARNING_REPORT, status, stuid, cid);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString());
        request.openPost(url, requestBody, status);
    }

    public void start() {
        calculagraph.start();
    }

    public void stop() {
        calculagraph.stop();
    }

    public void update(boolean playing, int position, int playProgress) {
        // The first update fixes the range 0 to playProgress, which also sets the scale; later
        // calls keep that range even if playProgress changes.
        if (coverage.isRangerNull()) {
            coverage.setRanger(0, playProgress);
        }
        // setCompletePoint ignores positions outside the range.
        coverage.setCompletePoint(position);
        // start and stop ignore repeated calls, so calling this on every tick only opens or closes
        // an interval when playing changes.
        if (playing) {
            calculagraph.start();
        } else {
            calculagraph.stop();
        }
    }
}
