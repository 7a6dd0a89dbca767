/*
 * Checks WelcomeActivity, the launcher, against the stub server. The server's configuration is
 * fetched and applied, or taken from the fallback configuration file when the query service is
 * down. The next screen is sign-in, or home when a user is already signed in. Each test launches
 * the screen and polls the main looper until the next activity is started.
 */
package com.solbemex.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.login.LoginActivity;
import com.solbemex.login.LoginEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ConfigEndpoints;
import backend.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Cleared in setUp, so the first recorded request belongs to the current test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.requests.clear();
    }

    @After
    public void tearDown() {
        // Resets the static switch so later tests find the query service up.
        ConfigEndpoints.queryDown = false;
    }

    /** Starts the launcher and runs the main looper until it opens the next screen. */
    private Intent launch() throws InterruptedException {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // 20 second deadline, checked every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // fail throws, so the return after it is never reached.
        fail("no screen opened after the welcome screen");
        return null;
    }

    @Test
    public void startAppliesTheServersConfigurationAndOpensTheSignInScreen() throws Exception {
        Intent next = launch();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen is opened as the root of the task.
        assertTrue(next.getBooleanExtra("isRoot", false));
        BaseApplication app = BaseApplication.getInstance();
        assertNotNull(app.getTemplate("default").getJSONObject("home_new").getJSONArray("pages"));
        assertEquals("https://portal.example/modphone/passwd_unedit.html", app.jsonConfiguration.getString("url_reset_password"));
        // the served keys, unwrapped by BaseConstant.Initialize
        assertEquals(StubServer.LOGIN_KEY, BaseConstant.AES_LOGIN_KEY);
        assertEquals(StubServer.JSBRIDGE_IV, BaseConstant.AES_JSBRIDGE_IV);
        // The served app id ends up in the info parameter string.
        assertTrue(BaseApplication.mapParameters.get("info").contains("\"appid\":11"));
        // The configuration query is the first request made, with its id, version and profile in
        // the query string.
        assertTrue(server.requests.toString(), server.requests.get(0).contains("/config/api/query?id=ycyh&ver=2190&profile=update"));
    }

    @Test
    public void configurationServerDownFallsBackToTheConfigurationFile() throws Exception {
        // Makes the stub's configuration query fail for this test.
        ConfigEndpoints.queryDown = true;

        Intent next = launch();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The last request is the download of the fallback configuration file.
        assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 1).contains("/download/ycyh/update_v2.json"));
        // The keys still arrive through the fallback file.
        assertEquals(StubServer.LOGIN_KEY, BaseConstant.AES_LOGIN_KEY);
    }

    @Test
    public void aSignedInUserGoesStraightHome() throws Exception {
        LoginEntity user = new LoginEntity();
        user.stuid = "10001";
        user.token = "app-token";
        // A signed-in user set before launch makes the screen skip sign-in.
        user.setLogin(true);
        BaseApplication.getInstance().setLoginEntity(user);

        Intent next = launch();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
