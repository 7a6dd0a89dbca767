package com.solbemex.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.ActionBar;

import com.alvilix.update.UpdateManager;
import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;

/**
 * The launcher: shows the welcome background while UpdateManager fetches the server's
 * configuration (and offers a newer version), then opens the home screen when a user is
 * signed in, else the sign-in screen.
 */
public class WelcomeActivity extends BaseActivity {

    public static final int WHAT_UPDATE_CHECKED = 1;

    /** The code of the last portal sign-in request (LoginActivity, LoginBindActivity). */
    public static String authCode;

    private final UpdateManager updateManager = new UpdateManager();

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != WHAT_UPDATE_CHECKED) {
                return;
            }
            BaseApplication application = BaseApplication.getInstance();
            if (application.haveLogon()) {
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            } else {
                application.login(WelcomeActivity.this, true);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().setBackgroundDrawableResource(BaseConstant.queryWelcomeBackground(BaseConstant.getAppNetwork()));

        updateManager.init(this, handler, WHAT_UPDATE_CHECKED, true);
        updateManager.checkUpdate();
    }
}
