package com.solbemex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solbemex.login.LoginActivity;
import com.solbemex.login.LoginEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ConfigEndpoints;
import backend.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void reportLogReachesTheReportServer() throws Exception {
        StubServer.start();
        ConfigEndpoints.errorLogs.clear();
        Robolectric.buildActivity(Activity.class).setup();

        BaseApplication.getInstance().reportLog("querybind", "auth.example:127.0.0.1");

        long end = System.currentTimeMillis() + 10000;
        while (ConfigEndpoints.errorLogs.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, ConfigEndpoints.errorLogs.size());
        assertEquals("querybind", ConfigEndpoints.errorLogs.get(0).getString("tag"));
        assertEquals("auth.example:127.0.0.1", ConfigEndpoints.errorLogs.get(0).getString("msg"));
        assertEquals(BaseApplication.getInstance().getDeviceId_2(), ConfigEndpoints.errorLogs.get(0).getString("imei"));
    }

    @Test
    public void logoutSignsOutAndLoginOpensTheSignInScreenAsRoot() {
        BaseApplication app = BaseApplication.getInstance();
        LoginEntity user = new LoginEntity();
        user.stuid = "10001";
        user.token = "app-token";
        user.setLogin(true);
        app.setLoginEntity(user);
        assertTrue(app.haveLogon());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        app.logout();
        app.login(activity, true);

        assertFalse(app.haveLogon());
        assertEquals("", app.getLoginEntity().stuid);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isRoot", false));
    }

    @Test
    public void exitClosesEveryOpenScreen() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();

        BaseApplication.getInstance().exit();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }
}
