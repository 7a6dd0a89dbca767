/*
 * Keeps app-wide settings in mutable static fields with built-in defaults, which Initialize
 * overwrites from a JSON parameter object, keeping the current value wherever a key is absent.
 * Initialize also runs the lrs, jsb and lgn parameter pairs through
 * ServiceRequestHelper.decryptParam before storing them on PlayerLearningLog and in the AES
 * fields. It then sets debug flags, records device info in BaseApplication.mapParameters, and
 * starts a background thread that fills SERVER_AUTH_IPLIST. Code reading these fields should run
 * after Initialize, and SERVER_AUTH_IPLIST stays empty until that thread finishes. The remaining
 * static helpers map an app id to drawable resources or return fixed page addresses.
 */
package com.solbemex.common;

import android.net.Uri;
import android.os.Build;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceSSLSocketClient;
import com.alvilix.mlearning.R;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseConstant {

    public final static String MLEARNING_VERSION = "2.16";

    public static String URL_REPORT_LOG = "https://portal.example/publish/api/report/errorlog";
    public static String URL_LOGIN_PAGE = "https://portal.example/web/oauth/wbapp/1.0/login.html";

    public static int SHOW_TABBAR = 1;

    /**
     * Meant for String.format, with arguments in the order cmd (an integer), stuid, courseid.
     */
    public final static String URL_FORMAT_LEARNING_REPORT = "https://res.example/online/report?cmd=%d&stuid=%s&courseid=%s";

    public final static String URL_FORMAT_QUERY_COURSE = "https://res.example/status/getstatus?stuid=%s&courseid=%s";

    public final static String URL_FORMAT_QUERY_LESSON = "https://res.example/lesson/getlesson?stuid=%s&lessonid=%s";

    /**
     * Unlike the other formats this one has no scheme or host, only a relative path with three
     * string arguments.
     */
    public final static String URL_FORMAT_QUERY_RESOURCE = "resource/query?cid=%s&fid=%s&token=%s";

    public static String URL_RESOURCE_SERVER = "https://res.example/";

    /**
     * 2 × 3600 × 1000 = 7,200,000, which is two hours when counted in milliseconds; Initialize may
     * replace it with period_sync.
     */
    public static int    PERIOD_SYNC    = 2 * 3600 * 1000;

    /**
     * Empty until the thread started in Initialize writes it as "host:addr1,addr2".
     */
    public static String SERVER_AUTH_IPLIST = "";

    public static String URL_COURSE_EVALUATE_FORMAT = "https://portal.example?pjtype=%d&couid=%s&classid=%s";

    public static String PAGE_DEBUG_LIST = "";

    public static boolean DEBUG_WEBVIEW = false;

    public final static String URL_JZPX_SERVER = "https://training.example/SysJZPX/modapp/app.do";

    public static final int APPID_CPOC = 4;

    public static final int APPID_CPOC_UAT = 5;

    public static final int APPID_GDWY = 10;

    public static final int APPID_YCYH = 11;

    public static final int APPID_YCYH_UAT = 12;

    public static final int APPID_TEST = 13;

    public static final int APPID_YWXX = 32;

    public static final int APPID_YWXX_UAT = 33;

    public static String SMS_TYPE = "2";

    public static String SMS_TIPS = "";

    /**
     * The three lookaheads require at least one digit, one letter and one character that is
     * neither, and the total length must be 6 to 30; "abc12!" matches, while "abc123" fails for
     * lack of a symbol.
     */
    public static String PASSWORD_REGEX = "(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[^a-zA-Z0-9]).{6,30}";

    /**
     * Before Initialize, these four AES fields hold the form passed to decryptParam; afterwards
     * they hold its output.
     */
    public static String AES_LOGIN_IV = "SvdUPui2njAPI3NU9Uw9mr9L9K0jrN9fG5H/fx1m69w=";

    public static String AES_LOGIN_KEY = "73nhV45EDXte4Gpo82RYuOaO0SRi/svUi9hqk9Q5ZXE=";

    public static String AES_JSBRIDGE_IV = "tnuYr+acysTSCwoHsmhoCiAaM23QJ3oKbm0vXybzhYc=";

    public static String AES_JSBRIDGE_KEY = "llXygjP8nKtTSu616c5MlGMSyjqcERpoM/Btzp3NNU0=";

    public static String URL_PAGE_TEST = "https://portal.example/web/appmodule/modphone/1.0/phone_edit.html";

    public static String URL_LOGIN = "https://auth.example/app/";

    public static String URL_LOGIN_MASTER = "https://auth.example/app/";

    public static String URL_LOGIN_SLAVER = "https://auth.example/app/";

    /**
     * Holds two addresses separated by '|'.
     */
    public static String URL_LIST_GEO = "https://geo-uat.example|https://geo.example/ctoms-h5";

    public final static void Initialize(JSONObject params) {

        URL_REPORT_LOG = params.optString("url_report_log", BaseConstant.URL_REPORT_LOG);
        URL_PAGE_TEST = params.optString("url_page_test", BaseConstant.URL_PAGE_TEST);
        URL_LOGIN_MASTER = params.optString("url_auth_master", URL_LOGIN_MASTER);
        URL_LOGIN_SLAVER = params.optString("url_auth_slaver", URL_LOGIN_SLAVER);
        // Must come after the master URL is read, so that URL_LOGIN follows an overridden master
        // address and never the slaver one.
        URL_LOGIN = URL_LOGIN_MASTER;
        URL_LOGIN_PAGE = params.optString("url_login_page", BaseConstant.URL_LOGIN_PAGE);

        URL_RESOURCE_SERVER = params.optString("url_resource", URL_RESOURCE_SERVER);
        URL_COURSE_EVALUATE_FORMAT = params.optString("url_course_evaluate", URL_COURSE_EVALUATE_FORMAT);

        // These defaults are in the same encoded form as the parameters, because both go through
        // decryptParam below.
        String lrs_param1 = params.optString("lrs_param1", "UconyA4HgZpZzWU8A/9PzjJOAwppllWMWMG1WOX/Q4s=");
        String lrs_param2 = params.optString("lrs_param2", "F93anVGNnwCz1FfmgnqUdK5nXN04X1Q+g2ANiwhP1IA=");

        PlayerLearningLog.VERSION_CODE = 2190;
        // Yields "3.3.2190".
        PlayerLearningLog.VERSION_NAME = "3.3." + PlayerLearningLog.VERSION_CODE;
        lrs_param1 = ServiceRequestHelper.decryptParam(lrs_param1, "CED20160E5D2418A", "BA7168FAB03A3CFA");
        lrs_param2 = ServiceRequestHelper.decryptParam(lrs_param2, "CED20160E5D2418A", "BA7168FAB03A3CFA");
        PlayerLearningLog.AES_LEARNINGLOG_KEY = lrs_param1;
        PlayerLearningLog.AES_LEARNINGLOG_IV = lrs_param2;

        // The current field values serve as defaults, so the fields always end up with
        // decryptParam's output for either the supplied parameter or the built-in value.
        String jsb_param1 = params.optString("jsb_param1", AES_JSBRIDGE_KEY);
        String jsb_param2 = params.optString("jsb_param2", AES_JSBRIDGE_IV);
        AES_JSBRIDGE_KEY = ServiceRequestHelper.decryptParam(jsb_param1, "CED20160E5D2418A", "BA7168FAB03A3CFA");
        AES_JSBRIDGE_IV = ServiceRequestHelper.decryptParam(jsb_param2, "CED20160E5D2418A", "BA7168FAB03A3CFA");

        String lgn_param1 = params.optString("lgn_param1", AES_LOGIN_KEY);
        String lgn_param2 = params.optString("lgn_param2", AES_LOGIN_IV);
        AES_LOGIN_KEY = ServiceRequestHelper.decryptParam(lgn_param1, "CED20160E5D2418A", "BA7168FAB03A3CFA");
        AES_LOGIN_IV = ServiceRequestHelper.decryptParam(lgn_param2, "CED20160E5D2418A", "BA7168FAB03A3CFA");

        SMS_TYPE = params.optString("sms_type", SMS_TYPE);
        SMS_TIPS = params.optString("sms_tips", SMS_TIPS);
        SHOW_TABBAR = params.optInt("show_tabbar", SHOW_TABBAR);
        PERIOD_SYNC = params.optInt("period_sync", PERIOD_SYNC);
        PASSWORD_REGEX = params.optString("password_regex", PASSWORD_REGEX);

        URL_LIST_GEO = params.optString("url_list_geo", URL_LIST_GEO);
        PAGE_DEBUG_LIST = params.optString("page_debug_list", PAGE_DEBUG_LIST);

        // debug version: force enable webview debug
        if (BaseApplication.getInstance().isDebugVersion()) {
            DEBUG_WEBVIEW = true;
        }

        String userlist_unlock = params.optString("userlist_unlock", "");
        // A plain substring test: the unlock happens whenever the device id text appears anywhere
        // in the list, and it sets the flag on both clients together.
        if (userlist_unlock.indexOf(BaseApplication.getInstance().getDeviceId_2()) >= 0) {
            ServiceSSLSocketClient.DEBUG_UNLOCK = true;
            BridgeWebView.DEBUG_UNLOCK = true;
        }

        BaseApplication.mapParameters.put("ability", "baidumap,polyv,smartcropper");
        BaseApplication.mapParameters.put("info", BaseConstant.getDeviceInfo());

        // The lookup runs on its own thread because InetAddress.getAllByName blocks on the
        // network, and Android rejects network calls on the main thread. It reads URL_LOGIN only
        // after that field was set above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = Uri.parse(BaseConstant.URL_LOGIN).getHost();
                String ip = parseHostGetIPAddress(host);
                BaseConstant.SERVER_AUTH_IPLIST = host + ":" + ip;
            }
        }).start();
    }

    /**
     * Returns the device description as a JSON string, or "" only if building the JSON throws.
     */
    public final static String getDeviceInfo() {
        JSONObject json = new JSONObject();
        try {

            json.put("appid", APPID_YCYH);
            // A separate literal from PlayerLearningLog.VERSION_NAME, so changing VERSION_CODE in
            // Initialize does not change it.
            json.put("appver", "3.3.2190");
            json.put("devicetype", 1);
            json.put("devicever", Build.VERSION.RELEASE);
            json.put("devicemf", Build.BRAND);
            json.put("devicename", Build.MODEL);
            json.put("devicemisc", "");

            return json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Joins every resolved address with commas and adds no trailing comma. Any exception,
     * including a failed lookup, returns "" rather than a partial list.
     */
    public final static String parseHostGetIPAddress(String host) {
        StringBuilder result = new StringBuilder("");
        try {
            InetAddress[] list = InetAddress.getAllByName(host);
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    result.append(list[i].getHostAddress());
                    if (i < list.length - 1) {
                        result.append(",");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return result.toString();
    }

    // 应用ID
    public static int getAppNetwork() {
        // Always returns APPID_YWXX_UAT (33), whatever the other settings are.
        return APPID_YWXX_UAT;
    }

    /**
     * The checks run in order and each returns at once. Ids 4, 5 and 13 share the global launcher
     * icon, and any unlisted id falls back to welcome_background_global.
     */
    public static int queryApplicationIcon(int appId) {
        if (appId == APPID_GDWY) {
            return R.drawable.ic_launcher_gdwy;
        }
        if (appId == APPID_YCYH || appId == APPID_YCYH_UAT) {
            return R.drawable.ic_launcher_ycyh;
        }
        if (appId == APPID_YWXX || appId == APPID_YWXX_UAT) {
            return R.drawable.ic_launcher_ywxx;
        }
        if (appId == APPID_CPOC || appId == APPID_CPOC_UAT) {
            return R.drawable.ic_launcher_global;
        }
        if (appId == APPID_TEST) {
            return R.drawable.ic_launcher_global;
        }
        return R.drawable.welcome_background_global;
    }

    /**
     * CPOC, TEST and any unlisted id all fall through to the global background.
     */
    public static int queryWelcomeBackground(int appId) {
        if (appId == APPID_GDWY) {
            return R.drawable.welcome_background_gdwy;
        }
        if (appId == APPID_YCYH || appId == APPID_YCYH_UAT) {
            return R.drawable.welcome_background_ycyh;
        }
        if (appId == APPID_YWXX || appId == APPID_YWXX_UAT) {
            return R.drawable.welcome_background_ywxx;
        }
        return R.drawable.welcome_background_global;
    }

    /**
     * A fixed address that Initialize does not override.
     */
    public static String getUserAgreement() {
        return "https://portal.example/html/ycyh/users.html";
    }

    /**
     * A fixed address that Initialize does not override.
     */
    public static String getPrivacyPolicy() {
        return "https://portal.example/html/ycyh/privacy.html";
    }

}
