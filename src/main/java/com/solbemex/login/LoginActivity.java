/*
 * Runs the password login screen for a device-bound user. Each time the screen starts, query_bind
 * posts the encrypted device id to the "bindquery" endpoint; a bound reply is stored in
 * BaseApplication and shows the user's name, and an unbound reply opens LoginBindActivity.
 * Submitting posts the hashed password, the bound stuid and device details to "pwdlogin"; on
 * success parse_result_login stores a LoginEntity and finishes with RESULT_OK, first opening
 * MainActivity when the screen was launched as root. The two calls use separate
 * ServiceRequestAsync objects, each guarded by isRequesting() and freed in onStop.
 */
package com.solbemex.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chinapost.mobile.portal.app.pauth.PortalAuthManager;
import com.chinapost.mobile.portal.app.pauth.model.PortalScope;
import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.home.MainActivity;
import com.solbemex.home.WelcomeActivity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;

import java.util.Date;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener handles the submit, rebind, reset-password and portal buttons, and
 * onActivityResult dispatches on the REQUEST_CODE_* values below.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    static public final int REQUEST_CODE_BIND=100;
    static public final int REQUEST_CODE_RESET=101;
    static public final int REQUEST_CODE_SETPASS=102;
    /**
     * A separate request object per endpoint lets a bind query and a login run independently,
     * while each guards against its own duplicate.
     */
    private ServiceRequestAsync httpRequest_login=new ServiceRequestAsync(1);
    private ServiceRequestAsync httpRequest_check=new ServiceRequestAsync(1);
    /**
     * Read from the "isRoot" intent extra in onCreate; when true, a finished login or password
     * setup also starts MainActivity.
     */
    private boolean isRootActivity =false;
    /**
     * Set by the first Back press and cleared by any other key, so a second Back in a row exits
     * the app.
     */
    private boolean return_flag=false;

    /**
     * Classifies only by printing; the branches are tried in order: all digits, then all letters,
     * then a letters-and-digits mix, so "china123" reaches the third pattern and prints the strong
     * message, while any symbol or an empty string falls to the last branch.
     */
    private void checkPassword1(String password) {
        if(password.matches("^\\d+$")){
            System.out.println("数字弱");
        }else if(password.matches("^[a-zA-Z]+$")){
            System.out.println("字母弱");
        }else if (password.matches("(?i)^((\\d+[\\da-z]*[a-z]+)|([a-z]+[\\da-z]*\\d+)|([a-z]+[\\da-z]*[a-z]*)|(\\d+[\\da-z]*\\d*))$")){//检查输入的是不是字母或数字，china123等格式
            System.out.println("密码强");
        }else {
            System.out.println("你不按套路出牌啊。你滴承诺尼，你滴担架尼？");
        }
    }

    /**
     * Returns the JSON text of imei, appid and devicetype 1, or "" if building it throws.
     */
    public String build_param_request_bind(String imei){
        String param="";
        JSONObject jsonobj=new JSONObject();
        try{
            jsonobj.put("imei", imei);
            jsonobj.put("appid", BaseConstant.APPID_YCYH);
            jsonobj.put("devicetype", 1);
            param=jsonobj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }
    //build the json string for auth request
    public String build_param_request_login(String password,String stuid,String  imei){
        String param="";
        JSONObject jsonobj=new JSONObject();
        try{

            String passwordMD5= ServiceRequestHelper.getMD5String(password);
            jsonobj.put("imei", imei);
            jsonobj.put("stuid", stuid);
            jsonobj.put("passwd", passwordMD5);
            jsonobj.put("appid", BaseConstant.APPID_YCYH);
            jsonobj.put("appver", "3.3.2190");
            jsonobj.put("devicetype", 1);
            jsonobj.put("devicever", android.os.Build.VERSION.RELEASE);
            jsonobj.put("devicemf", android.os.Build.BRAND);
            jsonobj.put("devicename",android.os.Build.MODEL);
            jsonobj.put("devicemisc", "");

            param=jsonobj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }

    /**
     * The first matching rule wins: "abc" and "" (which matches \d*) give 弱, "abc!" matches \D*
     * and gives 中, "12!" gives 中 via [\d\W]*, "a1" gives 中 via \w*, and "a1!" only matches [\w\W]*
     * and gives 强.
     */
    public String checkPassword2(String password) {
        if (password.matches("\\d*")) {
            return "弱";
        }
        if (password.matches("[a-zA-Z]+")) {
            return "弱";
        }
        if (password.matches("\\W+$")) {
            return "弱";
        }
        if (password.matches("\\D*")) {
            return "中";
        }
        if (password.matches("[\\d\\W]*")) {
            return "中";
        }
        if (password.matches("\\w*")) {
            return "中";
        }
        if (password.matches("[\\w\\W]*")) {
            return "强";
        }
        return password;
    }

    //根据日期返回显示的"早上"、"上午"、"下午"、"晚上"
    public String getTimeTitle(Date d) {
        String title;
        int hours=d.getHours();
        if(hours>=5&&hours<8){
            title="早上";
        }else if(hours>=8&&hours<12){
            title="上午";
        }else if(hours>=12&&hours<19){
            title="下午";
        }else{
            title="晚上";
        }
        return title;
    }

    public void initPrivacy() {
        // The span offsets depend on this exact text: chars 0–3 are 服务协议 and 7–10 are 隐私政策, so
        // editing the text means updating the ranges below.
        SpannableStringBuilder ssb = new SpannableStringBuilder("服务协议 | 隐私政策");
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, BaseWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "隐私政策");
                bundle.putString("url", BaseConstant.getPrivacyPolicy());
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Not calling super also skips ClickableSpan's default link colouring, so the text
                // keeps the TextView's colour.
                ds.setUnderlineText(false);//设置没有下划线
            }
        }, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, BaseWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "用户协议");
                bundle.putString("url", BaseConstant.getUserAgreement());
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);//设置没有下划线
            }
        }, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // LinkMovementMethod is what routes touches to the ClickableSpans; without it the two
        // links would not respond.
        TextView et = (TextView) this.findViewById(R.id.person_privacy);
        et.setText(ssb);
        //设置TextView可点击
        et.setMovementMethod(LinkMovementMethod.getInstance());
    }

    //认证登录
    public void login_submit(boolean SubmitResetPass){
        // SubmitResetPass=true fills the password field with twelve asterisks before it is read,
        // so that placeholder text is what gets validated, hashed and sent.
        BaseApplication appContext=BaseApplication.getInstance();

        // A login already in flight blocks a second submit.
        if(httpRequest_login.isRequesting()){
            Toast.makeText(this, R.string.login_error_requesting, Toast.LENGTH_SHORT).show();
            return;
        }

        if(SubmitResetPass){
            EditText ev=(EditText)findViewById(R.id.login_input_pass);
            ev.setText("************");
        }

        // The username comes from the welcome label, which only shows the bound user's name, so
        // verify_input merely rejects an empty label.
        String username=((TextView)findViewById(R.id.login_welcome_name)).getText().toString();
        String password=((EditText)findViewById(R.id.login_input_pass)).getText().toString();

        if(!verify_input(username, password)){
            return;
        }
        if(!verify_password(password)){
            Toast.makeText(this, "密码必须包含数字、字母和特殊符号，请点击\"忘记密码\"进行修改。", Toast.LENGTH_SHORT).show();
            return;
        }

        // The login identifies the user by the stored bind's stuid, not by the displayed name; an
        // empty stuid means the device has no bind yet.
        LoginBindEntity loginBind=appContext.getBindEntity();

        if(loginBind.stuid.isEmpty()){
            Toast.makeText(this, R.string.login_error_nobind, Toast.LENGTH_SHORT).show();
            return;
        }

        String str_param=build_param_request_login(password,loginBind.stuid,appContext.getDeviceId_2());

        // Encrypted with arguments (1,1) and sent as the single form field "param", the same shape
        // query_bind uses.
        String encryptParam=ServiceRequestHelper.encryptParam(str_param,1,1);

        FormBody body=new FormBody.Builder().add("param", encryptParam).build();

        String req_url=BaseConstant.URL_LOGIN+"pwdlogin";

        // Transport failures each show their own toast. On success, result.code decides: 0 is
        // parsed as a login (a parse failure clears the password field), -99999999 shows a network
        // message, 11–999 shows the server's message, and anything else, e.g. 10 or 1000, shows a
        // generic wrong-password message.
        ServiceRequestAsync.OnServiceRequestListener onFinish=new ServiceRequestAsync.OnServiceRequestListener(){
            @Override
            public void onCompletion(int iRequestCode, int iRetCode, ServiceRequestResult result, String response) {
                if (iRetCode == ServiceRequestAsync.REQUEST_FAILED){
                    Toast.makeText(LoginActivity.this, com.alvilix.common.R.string.error_request_failed, Toast.LENGTH_SHORT).show();
                } else if (iRetCode == ServiceRequestAsync.REQUEST_EXCEPTION){
                    Toast.makeText(LoginActivity.this, com.alvilix.common.R.string.error_request_exception, Toast.LENGTH_SHORT).show();
                } else if (iRetCode == ServiceRequestAsync.REQUEST_PARSE){
                    Toast.makeText(LoginActivity.this, R.string.error_request_parse, Toast.LENGTH_SHORT).show();
                } else if (iRetCode == ServiceRequestAsync.REQUEST_SUCCEED){
                    if(result.code==0){//登陆成功
                        if(!parse_result_login(response)){
                            ((TextView)findViewById(R.id.login_input_pass)).setText("");
                        }
                    }else if(result.code==-99999999){
                        Toast.makeText(LoginActivity.this, "用户身份认证失败，请检查网络是否通畅！", Toast.LENGTH_SHORT).show();
                    }
                    else if(result.code>10 && result.code<1000){//平台提示错误
                        Toast.makeText(LoginActivity.this, result.message, Toast.LENGTH_SHORT).show();
                    }else{//未知错误
                        Toast.makeText(LoginActivity.this, "密码错误，用户身份认证失败！", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        };

        httpRequest_login.setRequestListener(this,onFinish,false);
        httpRequest_login.openPost(req_url, body, 0, "正在验证身份...");

        // Hide the Keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden after the request is opened, using the window token of the
        // focused view.
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A bind result carries stuid, uname, idnum and phone extras, which replace the stored
        // bind and update the welcome name.
        if (requestCode == REQUEST_CODE_BIND) {
            if (resultCode == RESULT_OK) {

                String stuid = data.getExtras().getString("stuid");
                String uname = data.getExtras().getString("uname");
                String idnum=data.getExtras().getString("idnum");
                String phone=data.getExtras().getString("phone");

                BaseApplication appContext=BaseApplication.getInstance();
                appContext.setBindEntity(stuid, idnum, uname, phone);
                ((TextView)findViewById(R.id.login_welcome_name)).setText(uname);
            }
        } else if (requestCode == REQUEST_CODE_SETPASS) {
            // Any result from the set-password screen, OK or not, ends this screen with RESULT_OK.
            if(isRootActivity){//根Activity 是这个登录框就跳转到home
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            setResult(RESULT_OK, new Intent());
            finish();
        } else if (requestCode == REQUEST_CODE_RESET) {
            // The app-wide login error flag is cleared only when the password change reports
            // RESULT_OK.
            if(resultCode == RESULT_OK){//修改密码完成
                BaseApplication appContext=BaseApplication.getInstance();
                appContext.setLoginError(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_submit:
                login_submit(false);
                break;
            case R.id.login_reset_bind:
                // "returnable" true lets the user leave the bind screen, unlike the forced bind
                // that query_bind opens with false.
                Intent intent = new Intent(LoginActivity.this, LoginBindActivity.class);
                intent.putExtra("returnable", true);
                startActivityForResult(intent, REQUEST_CODE_BIND);
                break;
            case R.id.login_reset_submit:
                BaseApplication appContext2=BaseApplication.getInstance();
                // The reset page URL comes from the app's JSON configuration key
                // "url_reset_password", with a built-in fallback when the key is missing.
                String url=appContext2.jsonConfiguration.optString("url_reset_password","http://203.0.113.10:85/modphone/passwd_unedit.html");
                if(url==null){
                    break;
                }
                Intent intent2=new Intent(LoginActivity.this, BaseWebViewActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("title", "重置密码");
                bundle2.putString("url", url);
                bundle2.putString("referer", "https://app.learning.example");
                intent2.putExtras(bundle2);
                startActivity(intent2);
                break;
            case R.id.person_ywx_login:
                PortalAuthManager portalAuthManager = null;
                try {
                    portalAuthManager = PortalAuthManager.INSTANCE;
                    // The generated code is kept in WelcomeActivity's static authCode field before
                    // the portal flow starts; this button is set GONE in onCreate.
                    WelcomeActivity.authCode = portalAuthManager.generatePAuthCode(PortalScope.USER);
                    portalAuthManager.startPortalAuthCode(WelcomeActivity.authCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_login);

        findViewById(R.id.login_submit).setOnClickListener(this);
        findViewById(R.id.login_reset_bind).setOnClickListener(this);
        findViewById(R.id.login_reset_submit).setOnClickListener(this);
        findViewById(R.id.person_ywx_login).setVisibility(View.GONE);

        // Callers must launch this screen with extras, because getBoolean is called on the bundle
        // directly.
        final Bundle bundle=getIntent().getExtras();
        isRootActivity =bundle.getBoolean("isRoot", false);

        BaseApplication appContext=BaseApplication.getInstance();
        LoginBindEntity loginBind=appContext.getBindEntity();
        // Only the cached name is shown here; the bind itself is checked again against the server
        // by query_bind in onStart.
        if(loginBind.isBind()){//仅展示使用
            ((TextView)findViewById(R.id.login_welcome_name)).setText(loginBind.uname);
        }

        ((EditText)findViewById(R.id.login_input_pass)).clearFocus();

        initPrivacy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: Back shows the toast, and Back again calls exit(); Back, Volume, Back shows the
        // toast again, because the other key reset the flag.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(return_flag == true){
                    BaseApplication appContext=BaseApplication.getInstance();
                    appContext.exit();
                    return true;
                } else {
                    //重写BACK键的行为
                    Toast.makeText(this, "再按一次退出程序.", Toast.LENGTH_SHORT).show();
                    return_flag = true;
                    return true;
                }
            default:
                return_flag = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();

        //设置欢迎区域
        Date now = new Date();
        // Runs on every start, including a return from the bind screen, so the greeting and the
        // bind check are refreshed each time the screen becomes visible.
        String title = getTimeTitle(now);
        ((TextView)findViewById(R.id.login_welcome_time)).setText(title);

        query_bind();
    }

    @Override
    public void onStop() {
        // Both request objects are released when the screen stops; onStart issues a new bind query
        // when it comes back.
        httpRequest_check.free();
        httpRequest_login.free();

        super.onStop();
    }

    //解析绑定的数据，更改绑定的信息
    public boolean parse_result_check(String json_string){
        // Returns true only when item.isbind is 1, then stores the bind (uname defaults to 本人) and
        // shows the name. Any other value or a parse error returns false, which query_bind treats
        // as "not bound".
        try{
            JSONObject jsonobj=(new JSONObject(json_string)).getJSONObject("item");

            int iBind=jsonobj.optInt("isbind",0);
            if(iBind==1){
                String stuid=jsonobj.optString("stuid","");
                String uname=jsonobj.optString("uname","本人");
                String idnum=jsonobj.optString("idnum","");
                String phone=jsonobj.optString("phone","");

                BaseApplication appContext=(BaseApplication)getApplication();
                appContext.setBindEntity(stuid, idnum, uname, phone);
                ((TextView)findViewById(R.id.login_welcome_name)).setText(uname);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }    catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    //解析登陆返回的信息
    public boolean parse_result_login(String json_string){
        try{
            // A null LoginEntity from the "item" object counts as failure. Otherwise the entity is
            // marked logged in and stored, and the screen finishes with RESULT_OK; a false return
            // makes the caller clear the password field.
            JSONObject jsonobj=(new JSONObject(json_string)).getJSONObject("item");

            LoginEntity login=LoginEntity.CreateFromJson(jsonobj);
            if(login==null){
                return false;
            }

            login.setLogin(true);

            BaseApplication appContext=BaseApplication.getInstance();
            appContext.setLoginEntity(login);
            if(isRootActivity){//根Activity 是这个登录框的时候需要初始化Token，并跳转到首页
                SharedPreferences state = getSharedPreferences("State", MODE_PRIVATE);
                // commit() writes the literal string "null" synchronously before the jump to
                // MainActivity.
                state.edit().putString("PUSH_TOKEN", "null").commit();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            //登录成功
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }    catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    //查询绑定关系
    public void query_bind(){
        // Skips the call if a bind query is already running, for example when onStart fires again
        // during a request.
        if(httpRequest_check.isRequesting()) {
            return;
        }

        BaseApplication appContext=BaseApplication.getInstance();

        String str_param=build_param_request_bind(appContext.getDeviceId_2());

        String encryptParam=ServiceRequestHelper.encryptParam(str_param,1,1);

        FormBody body=new FormBody.Builder().add("param", encryptParam).build();

        String req_url=BaseConstant.URL_LOGIN+"bindquery";

        ServiceRequestAsync.OnServiceRequestListener onFinish=new ServiceRequestAsync.OnServiceRequestListener(){
            @Override
            public void onCompletion(int iRequestCode, int iRetCode,
                                     ServiceRequestResult result, String response) {
                // Code 0 with no usable bind opens a non-returnable bind screen whose result comes
                // back through REQUEST_CODE_BIND.
                if(result.code==0){//查询设备绑定信息成功
                    if(!parse_result_check(response)){//如果没有绑定信息
                        Intent intent = new Intent(LoginActivity.this, LoginBindActivity.class);
                        intent.putExtra("returnable", false);
                        startActivityForResult(intent, REQUEST_CODE_BIND);
                    }
                }
                else{
                    // Any other code logs the failure, swaps the static URL_LOGIN between master
                    // and slave (which also redirects later logins), and shows a dialog that
                    // cannot be cancelled, whose Retry runs query_bind again. For example, a
                    // failure on master retries on slave, and a second failure goes back to
                    // master.
                    appContext.reportLog("querybind", BaseConstant.SERVER_AUTH_IPLIST);
                    if(BaseConstant.URL_LOGIN.equals(BaseConstant.URL_LOGIN_MASTER)){
                        BaseConstant.URL_LOGIN = BaseConstant.URL_LOGIN_SLAVER;//校验失败,切换校验地址
                    }else{
                        BaseConstant.URL_LOGIN = BaseConstant.URL_LOGIN_MASTER;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle("");
                    builder.setMessage("服务器访问异常，请检查网络并点击\"重试\"。");
                    builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            query_bind();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        };

        httpRequest_check.setRequestListener(this, onFinish, false);
        httpRequest_check.openPost(req_url, body, 0);
    }

    public boolean verify_input(String username,String password){
        // An empty username is rejected silently; only an empty password shows a toast.
        if("".equals(username)){
            return false;
        }
        else if("".equals(password)){
            Toast.makeText(this, R.string.login_error_pass_null, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    //密码要有数字、字母、特殊字符
    public boolean verify_password(String password){
        // String.matches requires the whole password to match BaseConstant.PASSWORD_REGEX, not
        // just a substring.
        return password.matches(BaseConstant.PASSWORD_REGEX);
    }
}
