/*
 * Tests the password sign-in screen LoginActivity against the stub auth server. Opening it queries
 * the device binding. An unbound device is sent to LoginBindActivity for a result, and a bound one
 * shows the bound user's name. A submitted password is first checked locally, then either signs in
 * and opens home or shows the server's message. Each test sets the device's entry in
 * AuthEndpoints.devices before opening, because that decides the bind query's answer.
 */
package com.solbemex.login;

import static com.solbemex.login.SignInFixture.IDNUM;
import static com.solbemex.login.SignInFixture.NAME;
import static com.solbemex.login.SignInFixture.PASSWORD;
import static com.solbemex.login.SignInFixture.PHONE;
import static com.solbemex.login.SignInFixture.STUID;
import static com.solbemex.login.SignInFixture.requests;
import static com.solbemex.login.SignInFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.home.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.AuthEndpoints;
import backend.ConfigEndpoints;

/** Password login (LoginActivity) against the stand-in's auth server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class LoginActivityTest {

    /**
     * The configuration from configure; tests change it and re-apply it through
     * BaseConstant.Initialize.
     */
    private JSONObject config;
    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        config = SignInFixture.configure();
        app = BaseApplication.getInstance();
    }

    /** The sign-in screen as the app opens it at start (root), once bindquery has answered. */
    private LoginActivity open() throws Exception {
        // isRoot true, as the app opens it at start.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("isRoot", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Done when the bind query has reached the server and the screen has reacted, either by
        // starting another screen for an unbound device or by filling in the welcome name for a
        // bound one.
        waitFor(() -> requests("bindquery") > 0 && (shadowOf(login).peekNextStartedActivity() != null
                || !((TextView) login.findViewById(R.id.login_welcome_name)).getText().toString().isEmpty()));
        return login;
    }

    private static void submit(LoginActivity login, String password) {
        EditText input = login.findViewById(R.id.login_input_pass);
        input.setText(password);
        shadowOf(login).setCurrentFocus(input);   // the field being typed in keeps the focus
        login.findViewById(R.id.login_submit).performClick();
    }

    @Test
    public void unboundDeviceIsSentToBinding() throws Exception {
        // Without a device entry the bind query reports the device as unbound.
        AuthEndpoints.devices.remove(app.getDeviceId_2());
        LoginActivity login = open();
        ShadowActivity.IntentForResult bind = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginBindActivity.class.getName(), bind.intent.getComponent().getClassName());
        assertEquals(LoginActivity.REQUEST_CODE_BIND, bind.requestCode);
        // returnable false, so the binding screen cannot be left without binding.
        assertFalse(bind.intent.getBooleanExtra("returnable", true));
    }

    @Test
    public void failedBindQueryIsReportedAndTheOtherAuthServerIsTaken() throws Exception {
        // Points the master auth URL at a path whose bind query fails, then re-applies the
        // configuration.
        config.put("url_auth_master", "https://auth.example/down/");
        BaseConstant.Initialize(config);
        // Cleared so the first logged error comes from this start.
        ConfigEndpoints.errorLogs.clear();
        Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("isRoot", true)).setup();
        waitFor(() -> !ConfigEndpoints.errorLogs.isEmpty());
        assertEquals("querybind", ConfigEndpoints.errorLogs.get(0).getString("tag"));
        // After the failure, the login URL has switched to the other auth server.
        assertEquals("https://auth.example/app/", BaseConstant.URL_LOGIN);
    }

    @Test
    public void rightPasswordSignsInAndOpensHome() throws Exception {
        AuthEndpoints.devices.put(app.getDeviceId_2(), STUID);
        LoginActivity login = open();
        assertEquals(NAME, ((TextView) login.findViewById(R.id.login_welcome_name)).getText().toString());
        assertEquals(STUID, app.getBindEntity().stuid);
        assertFalse(((TextView) login.findViewById(R.id.login_welcome_time)).getText().toString().isEmpty());

        submit(login, PASSWORD);
        // The screen finishes once sign-in has completed.
        waitFor(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        LoginEntity user = app.getLoginEntity();
        assertTrue(user.isLogin());
        assertEquals(STUID, user.stuid);
        assertEquals(NAME, user.uname);
        assertFalse(user.token.isEmpty());
        // The gateway token is valid for more than 4 hours.
        assertTrue(user.checkUaaToken(4 * 3600 * 1000L));
        assertTrue(app.haveLogon());
        assertEquals("null", app.getSharedPreferences("State", Context.MODE_PRIVATE).getString("PUSH_TOKEN", ""));
    }

    @Test
    public void passwordFailingTheRuleIsRefusedBeforeAnyRequest() throws Exception {
        AuthEndpoints.devices.put(app.getDeviceId_2(), STUID);
        LoginActivity login = open();
        long before = requests("pwdlogin");
        // Letters only break the password rule and an empty password has its own message; neither
        // reaches the server, so the pwdlogin count is unchanged.
        submit(login, "onlyletters");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("密码必须包含数字、字母和特殊符号"));
        submit(login, "");
        assertEquals(login.getString(R.string.login_error_pass_null), ShadowToast.getTextOfLatestToast());
        assertEquals(before, requests("pwdlogin"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        AuthEndpoints.devices.put(app.getDeviceId_2(), STUID);
        LoginActivity login = open();
        // This password passes the local rule, so it reaches the server, which rejects it.
        submit(login, "Wrong#2024");
        waitFor(() -> "密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A failed sign-in leaves the user signed out.
        assertFalse(app.getLoginEntity().isLogin());
    }

    @Test
    public void rebindResetPasswordAndAgreementLinksOpenTheirScreens() throws Exception {
        AuthEndpoints.devices.put(app.getDeviceId_2(), STUID);
        LoginActivity login = open();

        // Re-binding opens the binding screen with returnable true, so the user may come back.
        login.findViewById(R.id.login_reset_bind).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginBindActivity.class.getName(), bind.intent.getComponent().getClassName());
        assertTrue(bind.intent.getBooleanExtra("returnable", false));
        // A binding result for a different user, delivered as if the binding screen had returned
        // it.
        Intent result = new Intent().putExtra("stuid", "10002").putExtra("uname", "李四")
                .putExtra("idnum", "110101198505054321").putExtra("phone", "13800000002");
        shadowOf(login).receiveResult(bind.intent, Activity.RESULT_OK, result);
        assertEquals("李四", ((TextView) login.findViewById(R.id.login_welcome_name)).getText().toString());
        assertEquals("10002", app.getBindEntity().stuid);
        // The stored bind entity now holds the result's identity and phone, not the fixture's.
        assertNotEquals(IDNUM, app.getBindEntity().idnum);
        assertNotEquals(PHONE, app.getBindEntity().phone);

        // Reset password opens a web view on the configured reset URL.
        login.findViewById(R.id.login_reset_submit).performClick();
        Intent reset = shadowOf(login).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals(config.getString("url_reset_password"), reset.getStringExtra("url"));

        TextView privacy = login.findViewById(R.id.person_privacy);
        Spanned text = (Spanned) privacy.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The privacy text has two clickable spans, and each opens a web view.
        assertEquals(2, spans.length);
        for (ClickableSpan span : spans) {
            span.onClick(privacy);
            assertEquals(BaseWebViewActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
