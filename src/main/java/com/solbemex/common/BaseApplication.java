package com.solbemex.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solbemex.home.MainActivity;
import com.solbemex.login.LoginActivity;
import com.solbemex.login.LoginBindEntity;
import com.solbemex.login.LoginEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: keeps the server's templates, configuration, parameters and functions (set by
 * UpdateManager), the signed-in user and the device binding (both kept in the "State" preferences
 * across starts), and the open screens (so that exit() closes them all).
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    /** Values handed to web pages by name (server parameters, login fields, device info). */
    public static Map<String, String> mapParameters = new HashMap<String, String>();

    /** The push channel's device token ("" while no push service has given one). */
    public static String pushToken = "";

    public JSONObject jsonConfiguration = new JSONObject();
    public JSONObject jsonTemplates = new JSONObject();
    public JSONObject jsonParameters = new JSONObject();
    public JSONObject jsonFunctions = new JSONObject();

    private LoginEntity loginEntity = new LoginEntity();
    private LoginBindEntity bindEntity = new LoginBindEntity();
    private PushMessageEntity userMessage = null;
    private boolean loginError = false;
    private final List<Activity> activities = new ArrayList<Activity>();
    private final ServiceRequestAsync reportRequest = new ServiceRequestAsync(1);

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        SharedPreferences sp = getSharedPreferences("State", Context.MODE_PRIVATE);
        loginEntity.loadPreferences(sp);
        bindEntity.loadPreferences(sp);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { activities.add(activity); }
            @Override public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    // ---- server configuration (UpdateManager) ----

    public void setTemplates(JSONObject templates) {
        jsonTemplates = templates;
    }

    public JSONObject getTemplate(String name) {
        return jsonTemplates.optJSONObject(name);
    }

    /** Each server parameter becomes readable by name through mapParameters. */
    public void setParameters(JSONObject parameters) {
        jsonParameters = parameters;
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            mapParameters.put(key, parameters.optString(key));
        }
    }

    public void setConfiguration(JSONObject configuration) {
        jsonConfiguration = configuration;
    }

    public JSONObject getConfiguration() {
        return jsonConfiguration;
    }

    public void setFunctions(JSONObject functions) {
        jsonFunctions = functions;
    }

    // ---- sign-in ----

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public void setLoginEntity(LoginEntity entity) {
        loginEntity = entity;
        loginEntity.savePreferences(getSharedPreferences("State", Context.MODE_PRIVATE));
    }

    /**
     * A user is signed in when this run's sign-in succeeded: the entity kept from an earlier start
     * holds only the user's identity (no templates, interface or token times), so it signs in again.
     */
    public boolean haveLogon() {
        return loginEntity.isValid() && loginEntity.isLogin();
    }

    /** Opens the sign-in screen; as the root screen it replaces every open screen and goes home when done. */
    public void login(Activity activity, boolean root) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("isRoot", root);
        if (root) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
    }

    public void logout() {
        setLoginEntity(new LoginEntity());
    }

    /** The web sign-in page's result: the login data (as pwdlogin's item) -> signed in, home screen. */
    public void loginCompleted(Activity activity, String param) {
        try {
            LoginEntity login = LoginEntity.CreateFromJson(new JSONObject(param));
            if (login == null) {
                return;
            }
            login.setLogin(true);
            setLoginEntity(login);
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Closes every open screen. */
    public void exit() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }

    public LoginBindEntity getBindEntity() {
        return bindEntity;
    }

    public void setBindEntity(String stuid, String idnum, String uname, String phone) {
        bindEntity.bind(stuid, idnum, uname, phone);
        bindEntity.savePreferences(getSharedPreferences("State", Context.MODE_PRIVATE));
    }

    /** expire and servertime are in Unix seconds. */
    public void setLoginToken(String token, long expire, long servertime) {
        loginEntity.token = token;
        loginEntity.token_expire.setTime(expire * 1000);
        loginEntity.system_time.setTime(System.currentTimeMillis());
        loginEntity.server_time.setTime(servertime * 1000);
        loginEntity.savePreferences(getSharedPreferences("State", Context.MODE_PRIVATE));
    }

    public void setGatewayToken(String token, long expire) {
        loginEntity.uaa_token = token;
        loginEntity.uaa_token_expire.setTime(expire * 1000);
    }

    public void setLoginError(boolean error) {
        loginError = error;
    }

    /** Sends an error report to URL_REPORT_LOG (param: key slot 1, timestamp prefix). */
    public void reportLog(String tag, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag);
            json.put("msg", msg);
            json.put("stuid", loginEntity.stuid);
            json.put("imei", getDeviceId_2());
            json.put("info", BaseConstant.getDeviceInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String param = ServiceRequestHelper.encryptParam(json.toString(), 1, 1);
        FormBody body = new FormBody.Builder().add("param", param).build();
        reportRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int id, int status, com.alvilix.common.rpc.ServiceRequestResult result, String info) {
            }
        }, false, false);
        reportRequest.openPost(BaseConstant.URL_REPORT_LOG, body, 0, null);
    }

    public PushMessageEntity getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(PushMessageEntity message) {
        userMessage = message;
    }

    // ---- device and UI ----

    /** The platform's Android ID, or an id made once and kept when the platform gives none. */
    public String getDeviceId_2() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences sp = getSharedPreferences("State", Context.MODE_PRIVATE);
        id = sp.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", id).commit();
        }
        return id;
    }

    public boolean isDebugVersion() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The common title bar (back button and title) in the activity's action bar; false without one. */
    public boolean initCommonActionBar(final BaseActivity activity, String title) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar == null) {
            return false;
        }
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(com.alvilix.common.R.layout.common_actionbar);
        bar.getCustomView().findViewById(com.alvilix.common.R.id.common_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        bar.getCustomView().findViewById(com.alvilix.common.R.id.common_title_close).setVisibility(View.GONE);
        ((TextView) bar.getCustomView().findViewById(com.alvilix.common.R.id.common_title_name)).setText(title);
        return true;
    }
}
