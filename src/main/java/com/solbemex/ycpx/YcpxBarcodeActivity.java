/*
 * Scans QR codes through a ZXingScannerView and decides what each decoded text triggers. When
 * started with the boolean extra "custom", the raw text is handed back to the caller at once.
 * Otherwise the text is matched against the regex entries of the application configuration's
 * "qrcode" array, and the first match's "function" picks a handler. Each handler either opens
 * BaseWebViewActivity on a URL built from the code, or sends an encrypted request through one of
 * two ServiceRequestAsync objects whose callback shows a message, opens a page or the player, and
 * finishes. The camera runs between onResume and onPause, and after an unusable code the preview
 * is resumed after 2000 ms.
 */
package com.solbemex.ycpx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.login.LoginEntity;
import com.google.zxing.Result;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;
import com.alvilix.player.PlayerHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YcpxBarcodeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    private TextView mMessage;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 0x10;
    /**
     * Carries the POST requests started from the dcwj and jzpxo handlers; both refuse a new scan
     * while it is still requesting.
     */
    private ServiceRequestAsync httpRequest = new ServiceRequestAsync(2);
    /**
     * Carries the GET query for the player handler and is freed before each reuse.
     */
    private ServiceRequestAsync httpRequest_resource = new ServiceRequestAsync(0);

    /**
     * Taken from the "custom" extra; when true, handleResult skips the configuration and returns
     * the raw text.
     */
    private boolean customscan = false;
    /**
     * Becomes true on the first usable fix; until then build_param_request_jzpx sends empty jd and
     * wd.
     */
    private boolean getlocation = false;
    /**
     * Coordinates are only read when getlocation is true, so the 0.0 defaults are never sent.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    private BDLocationListener mListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes and server-error fixes are ignored, keeping the last good coordinates.
            if (location != null && location.getLocType() != BDLocation.TypeServerError) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                getlocation = true;
            }
        }

    };

    //------------------------------------------------------------------------------------
    // PRIVATE HELPER FUNCTIONS
    //------------------------------------------------------------------------------------
    /**
     * 检查权限标志
     */
    private boolean checkFetchPermission() {
        // A missing key reads as allowed (default 1); only a 0 written by updateFetchPermission
        // reads as refused.
        SharedPreferences sp = getSharedPreferences("State", MODE_PRIVATE);
        return (sp.getInt("PERMISSION_CAMERA", 1) != 0);
    }
    /**
     * 更新权限标志
     */
    private void updateFetchPermission(boolean enable) {
        // commit writes synchronously, so a following read sees the new value.
        getSharedPreferences("State", MODE_PRIVATE).edit()
                .putInt("PERMISSION_CAMERA", enable ? 1 : 0).commit();
    }
    /**
     * Posts finish on a Handler for the current thread, so a message shown just before stays
     * visible for nDelay ms.
     */
    private void delay_finish(int nDelay) {
        Handler delay_handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        delay_handler.postDelayed(runnable, nDelay);
    }

    /**
     * Clears the message and resumes the preview, so after nDelay ms the next code can be scanned.
     */
    private void delay_resume(int nDelay) {
        Handler delay_handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mMessage.setText("");
                mScannerView.resumeCameraPreview(YcpxBarcodeActivity.this);
            }
        };
        delay_handler.postDelayed(runnable, nDelay);
    }

    //----------------------------------------------------------------------------------------------
    // OVERRIDE FUNCTIONS
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while BaseActivity's
        // onCreate runs.
        update_statusbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        setupToolbar();

        // Extras may be null when the activity is started without any; customscan then stays
        // false.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            customscan = extras.getBoolean("custom", false);
        }
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        // The scanner view is built in code and placed in content_frame; its camera starts only in
        // onResume.
        mScannerView = new ZXingScannerView(this);
        contentFrame.addView(mScannerView);
        mMessage = (TextView)findViewById(R.id.content_message);
        mMessage.setText("");

        try {
            final String[] permissions = new String[]{Manifest.permission.CAMERA};
            // The explanation dialog appears only while the camera is not granted; "允许" starts the
            // system request, "不允许" just stores the refusal flag and leaves the activity open.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("权限申请");
                builder.setMessage("扫码功能需要获取摄像头使用权限，用于二维码扫码识别，请允许获取摄像头权限！");
                builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityCompat.requestPermissions(YcpxBarcodeActivity.this, permissions, PERMISSION_REQUEST_CODE);
                    }
                });
                builder.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        updateFetchPermission(false);
                    }
                });

                Dialog alert = builder.create();
                // Not cancelable, so the dialog closes only through one of its two buttons.
                alert.setCancelable(false);
                alert.show();
            }
        }
        catch (Exception e) {
            // Any exception while building the dialog is reported in the message line instead.
            mMessage.setText("获取相机权限失败，请在应用设置中打开本应用的相机权限！");
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this activity's request code is handled here; any other code goes to the base
        // class.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // An empty permissions array (an interrupted request) skips the loop, so no dialog
                // appears.
                for (int i = 0; i < permissions.length; i++) {
                    // On refusal the dialog's only button finishes the activity; the break stops
                    // after one dialog.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("提示");
                        builder.setMessage("获取相机权限失败，请在应用设置中打开本应用的相机权限！");
                        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                        Dialog alert = builder.create();
                        alert.setCancelable(false);
                        alert.show();

                        break;
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so every decode reaches handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stopping here releases the camera whenever the activity leaves the foreground.
        mScannerView.stopCamera();
    }
    @Override
    public void handleResult(Result result) {
        String qrstring = result.getText();

        // Custom mode returns the text (empty string when empty) with RESULT_OK and finishes
        // without consulting the configuration.
        if (customscan){
            Intent intent = new Intent();
            if (TextUtils.isEmpty(qrstring)) {
                intent.putExtra("result", "");
            }else {
                intent.putExtra("result", qrstring);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }

        boolean success = false;
        try {
            // A missing "qrcode" array throws JSONException; the catch below only prints it, so no
            // message is shown and no resume is scheduled.
            JSONObject raw_config = BaseApplication.getInstance().getConfiguration();
            JSONArray qrcode = raw_config.getJSONArray("qrcode");
            // Entries are tried in order; the first whose pattern matches the whole text wins, and
            // the loop stops there even if its handler returns false.
            for (int i = 0; i < qrcode.length(); i++){
                JSONObject handle = qrcode.getJSONObject(i);
                // A missing "pattern" becomes an empty regex, which matches only empty text.
                Pattern pattern = Pattern.compile(handle.optString("pattern", ""));
                Matcher matcher = pattern.matcher(qrstring);
                if (matcher.matches()) {
                    String ttitle = handle.optString("title", "");
                    String tfunction = handle.optString("function", "");
                    String turl = handle.optString("url", "");

                    // set before the handlers, as most of them finish at once and a later result is lost
                    setResult(Activity.RESULT_OK, new Intent().putExtra("result", qrstring));
                    // An unknown "function" value leaves success false, so the code is reported as
                    // invalid.
                    if (tfunction.equals("login")) {
                        success = handle_decode_login(ttitle, qrstring);
                    }else if (tfunction.equals("auth")) {
                        success = handle_decode_auth(ttitle, qrstring);
                    }else if (tfunction.equals("scan")) {
                        success = handle_decode_scan(ttitle, qrstring);
                    }else if (tfunction.equals("jzpx")) {
                        success = handle_decode_jzpx(ttitle, qrstring);
                    }else if (tfunction.equals("jzpxo")) {
                        success = handle_decode_jzpx_old(qrstring);
                    }else if (tfunction.equals("player")) {
                        success = handle_decode_play(qrstring);
                    }else if (tfunction.equals("sfrz")) {
                        success = handle_decode_sfrz(ttitle, qrstring);
                    }else if (tfunction.equals("dcwj")) {
                        success = handle_decode_dcwj(qrstring);
                    }
                    break;
                }
            }
            // On success the handler has already started a request or another activity, so no
            // resume is scheduled here; what follows is up to the request callback or the finish
            // already called.
            if (success){
                Intent intent = new Intent();
                if (TextUtils.isEmpty(qrstring)) {
                    intent.putExtra("result", "");
                }else {
                    intent.putExtra("result", qrstring);
                }
                setResult(Activity.RESULT_OK, intent);
                return;
            }

            // Reached when nothing matched or the matching handler refused; the scanner resumes
            // after 2000 ms.
            setResult(Activity.RESULT_CANCELED);
            mMessage.setText("无效二维码");
            delay_resume(2000);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------
    // QR CODE HANDLERS AND SERVER REQUESTS
    //----------------------------------------------------------------------------------------------
    private boolean handle_decode_dcwj(String data) {
        // The code's parameter is everything after the last "p="; for text ending in "&p=ABC" it
        // is "ABC". No "p=" or a busy httpRequest returns false.
        int offset = data.lastIndexOf("p=");
        if (offset < 0){ return false;}
        if (httpRequest.isRequesting()) {return false;}
        request_server_dcwj(data.substring(offset+2));
        mMessage.setText("扫码完成，正在请求服务器数据...");
        return true;
    }

    public void request_server_dcwj(String ewmid) {
        // The scanned parameter is decrypted, wrapped with stuid into JSON, encrypted again and
        // sent as the single form field "param".
        ewmid = ServiceRequestHelper.decryptParam(ewmid, 2);
        String json = build_param_request_dcwj(ewmid);
        String param = ServiceRequestHelper.encryptParam(json, 2, 2);
        FormBody formBody = new FormBody.Builder().add("param", param).build();
        httpRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int id, int errorcode, ServiceRequestResult result, String data) {
                // code 0 counts as success; data must then parse as JSON with an "rtnUrl" longer
                // than 4 characters, which opens in the web view before this activity finishes.
                if (result.code == 0)
                {
                    try {
                        JSONObject datamap = new JSONObject(data);
                        String rtnUrl=datamap.optString("rtnUrl","");
                        if(rtnUrl.length()>4) {
                            mMessage.setText(result.message);
                            Intent intent = new Intent(YcpxBarcodeActivity.this, BaseWebViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("title", null);
                            bundle.putString("url", rtnUrl);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }else{
                            mMessage.setText("返回数据格式错误！");
                        }
                    } catch (Exception e) {
                        mMessage.setText("解析课件点播信息失败！");
                    }
                }else {
                    // On failure the message stays and the scanner is not resumed.
                    mMessage.setText("服务器请求错误，请检查手机网络设置！");
                }
            }
        }, false);
        String url = "https://wenjuan.portal.example/SysRWDCWJ/";
        httpRequest.openPost(url + "modewm/appewm.do?cmd=stu_dcwj", formBody, 0);
    }
    public String build_param_request_dcwj(String ewmid){
        // If building fails, including a missing login entity, the exception is printed and an
        // empty string is returned to the caller.
        LoginEntity loginfo = BaseApplication.getInstance().getLoginEntity();
        JSONObject param = new JSONObject();
        try {
            param.put("stuid", loginfo.stuid);
            param.put("ewmid", ewmid);
            param.put("ismobile", "ismobile");
            return param.toString();
        } catch(JSONException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Same "p=" extraction and busy check as handle_decode_dcwj, but the result goes to
     * request_server_jzpx.
     */
    private boolean handle_decode_jzpx_old(String data) {
        int offset = data.lastIndexOf("p=");
        if (offset < 0){ return false;}
        if (httpRequest.isRequesting()) {return false;}
        request_server_jzpx(data.substring(offset+2));
        mMessage.setText("扫码完成，正在请求服务器数据...");
        return true;
    }

    public void request_server_jzpx(String ewmid) {
        ewmid = ServiceRequestHelper.decryptParam(ewmid, 2);
        String json = build_param_request_jzpx(ewmid);
        String param = ServiceRequestHelper.encryptParam(json, 2, 2);
        FormBody formBody = new FormBody.Builder().add("param", param).build();
        httpRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int id, int errorcode, ServiceRequestResult result, String data) {
                // Success shows the server's message and closes after 2000 ms; failure only shows
                // an error and does not resume scanning.
                if (result.code == 0)
                {
                    mMessage.setText(result.message);
                    delay_finish(2000);
                }else {
                    mMessage.setText("服务器请求错误，请检查手机网络设置！");
                }
            }
        }, false);
        String url = "https://jzpx.portal.example/SysJZPX/";
        httpRequest.openPost(url + "modapp/app.do?cmd=sys_xyqd", formBody, 0);
    }
    public String build_param_request_jzpx(String returnparam){
        LoginEntity loginfo = BaseApplication.getInstance().getLoginEntity();
        JSONObject param = new JSONObject();
        try {
            param.put("stuid", loginfo.stuid);
            String jd, wd, wz;
            // Longitude goes to jd and latitude to wd, each with 8 decimals, e.g. 116.4 becomes
            // "116.40000000".
            jd = getlocation? String.format("%.8f", longitude):"";
            wd = getlocation? String.format("%.8f", latitude):"";
            // wz is always empty and is sent both as "psncode" and as "wz".
            wz = "";
            param.put("psncode", wz);
            param.put("returnparam", returnparam);
            param.put("jd", jd);
            param.put("wd", wd);
            param.put("wz", wz);
            return param.toString();
        } catch(JSONException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Opens the scanned text itself as the page URL, with a close button, and finishes.
     */
    private boolean handle_decode_jzpx(String title, String url) {
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        return true;
    }


    public void request_server_play(String cid )
    {
        // Frees httpRequest_resource before attaching this query's listener to it.
        httpRequest_resource.free();
        httpRequest_resource.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int id, int errorcode, ServiceRequestResult result,String data) {
                // On success the response's "item" must have status 4 to play; any other status
                // only shows a not-ready message and keeps the activity open.
                if (result.code == 0)
                {
                    try {
                        JSONObject datamap = new JSONObject(data);
                        JSONObject cours = datamap.getJSONObject("item");
                        if (cours != null) {
                            int status = cours.getInt("status");
                            if (status == 4){
                                String url = cours.getString("url");
                                int type = cours.getInt("type");
                                // Optional fields fall back to "mp4", "TEST", "SD" and an empty
                                // formats string.
                                String extName = cours.optString("extname", "mp4");
                                String name = cours.optString("name", "TEST");
                                String profile = cours.optString("profile", "SD");
                                String profiles = cours.optString("formats", "");
                                mMessage.setText("课件获取成功，课件类型：" + YcpxCourseClipEntity.getTypeString(type));
                                PlayerEntity player = new PlayerEntity(4, cid, type, name,
                                        0, null, "", url, extName, profile, profiles, "", "");
                                PlayerHelper.Open(YcpxBarcodeActivity.this, "", "", player);
                                // Finishes once the player has been opened with the clip built
                                // from cid and the response fields.
                                finish();
                            }else {
                                mMessage.setText("课件尚未转码完成，请稍后再点播！");
                            }
                        }
                        else{
                            mMessage.setText("解析课件点播信息失败！");
                        }
                    } catch (Exception e) {
                        mMessage.setText("解析课件点播信息失败！");
                    }
                }else {
                    // Unlike the other requests, a server failure here resumes scanning after 2000
                    // ms.
                    mMessage.setText(result.message);
                    delay_resume(2000);
                }
            }
        }, true, true);

        // Queries the resource server with cid and empty fid and token values.
        String url = BaseConstant.URL_RESOURCE_SERVER + String.format("resource/query?cid=%s&fid=%s&token=%s", cid,"","");
        httpRequest_resource.openGet(url, 0);
    }

    private boolean handle_decode_play(String qrcode)
    {
        // cid is everything after the last "cid=", so "cid=42&x=1" yields "42&x=1".
        int offset = qrcode.lastIndexOf("cid=");
        if (offset < 0){ return false;}

        if (httpRequest.isRequesting()) {return false;}
        request_server_play(qrcode.substring(offset+4));
        mMessage.setText("扫码完成，正在请求服务器数据...");
        return true;
    }

    private boolean handle_decode_login(String title, String qrcode) {
        // The token is everything after the last "token=".
        int offset = qrcode.lastIndexOf("token=");
        if (offset < 0){ return false;}

        BaseApplication app = BaseApplication.getInstance();
        LoginEntity info = app.getLoginEntity();

        JSONObject json = new JSONObject();
        String param = "";
        try {
            // Time is sent in whole seconds.
            json.put("time", System.currentTimeMillis() / 1000);
            json.put("token", qrcode.substring(offset+6));
            json.put("stuid", info.stuid);
            String deviceid = app.getDeviceId_2();
            json.put("deviceid", deviceid);
            json.put("appid", BaseConstant.APPID_YCYH);
            json.put("scantype", 1);
            param = json.toString();
            // The JSON is encrypted with the login key and IV; any failure returns false so the
            // scan is reported as invalid.
            param = ServiceRequestHelper.encryptParam(param, BaseConstant.AES_LOGIN_KEY, BaseConstant.AES_LOGIN_IV, 0);
        }catch(JSONException e){
            e.printStackTrace();
            return false;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        // '+' and '/' carry meaning in a URL, so they are replaced with '-' and '_' before the
        // value is appended.
        param = param.replace("+", "-").replace("/", "_");
        // Appended with '&', as the scanned text already carries a query part holding "token=".
        qrcode += "&param=" + param;

        // A blank configured title falls back to a default.
        if (title.isEmpty()) {
            title = "用户扫码登录";
        }
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", qrcode);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        return true;
    }
    /**
     * Shows the scanned text as a page, with a default title when the configured one is blank.
     */
    private boolean handle_decode_scan(String title, String qrcode) {
        if (title.isEmpty()) {
            title = "扫码结果";
        }
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", qrcode);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        return true;
    }
    private boolean handle_decode_sfrz(String title, String qrcode) {
        String param;
        try {
            // A parse exception makes the handler return false.
            Uri uri = Uri.parse(qrcode);
            if ( uri == null ) { return false; }
            param  = uri.getQueryParameter("sid");
        }
        catch (Exception e){
            return false;
        }

        // The current local time as a 14-digit yyyyMMddHHmmss string is encrypted and sent as tm.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());  //获取当前时间
        String str = formatter.format(curDate);
        str = ServiceRequestHelper.encryptParam(str, 2, 0);
        BaseApplication app = BaseApplication.getInstance();
        // The page URL is the scanned text with imie, stuid and tm appended.
        param = qrcode + "&imie=" + app.getDeviceId_2() + "&stuid=" + app.getLoginEntity().stuid + "&tm=" + str;
        if (title.isEmpty()) {
            title = "扫码结果";
        }
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", param);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        return true;
    }
    /**
     * Needs a non-empty path and an "id" query value; a code whose path is /a/b with id=7 sends
     * path "/a/b" and id "7".
     */
    private boolean handle_decode_auth(String title, String qrcode) {
        Uri uri = Uri.parse(qrcode);
        String url = uri.getPath();
        if (url == null || url.isEmpty()) { return false; }
        String id  = uri.getQueryParameter("id");
        if (id == null || id.isEmpty()) { return false; }

        BaseApplication app = BaseApplication.getInstance();
        LoginEntity info = app.getLoginEntity();

        JSONObject json = new JSONObject();
        String param = "";
        try {
            json.put("time", System.currentTimeMillis() / 1000);
            json.put("path", url);
            json.put("id", id);
            json.put("stuid", info.stuid);
            json.put("stuname", info.uname);
            String deviceid = app.getDeviceId_2();
            json.put("deviceid", deviceid);
            json.put("appid", BaseConstant.APPID_YCYH);
            param = json.toString();
            param = ServiceRequestHelper.encryptParam(param, BaseConstant.AES_LOGIN_KEY, BaseConstant.AES_LOGIN_IV, 0);
        }catch(JSONException e){
            e.printStackTrace();
            return false;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        // Same URL-friendly substitution as in handle_decode_login.
        param = param.replace("+", "-").replace("/", "_");
        qrcode += "&param=" + param;


        if (title.isEmpty()) {
            title = "用户扫码登录";
        }
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", qrcode);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        return true;
    }



    /**
     * Uses the layout's toolbar as the action bar with an up arrow, which onOptionsItemSelected
     * turns into finish.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the activity without setting a result.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
