/*
 * Tests LoginBindActivity. Its paths are requesting an SMS code, binding the device with it and
 * returning the bound user to the caller, and per-field validation before any request. Other paths
 * are the server's error messages, the links and hidden portal button, and the double back-press
 * exit when the screen may not return. The stub's AuthEndpoints maps hold sent codes by phone and
 * bound users by device id. Tests read or set those maps to steer the replies.
 */
package com.solbemex.login;

import static com.solbemex.login.SignInFixture.IDNUM;
import static com.solbemex.login.SignInFixture.NAME;
import static com.solbemex.login.SignInFixture.PHONE;
import static com.solbemex.login.SignInFixture.STUID;
import static com.solbemex.login.SignInFixture.requests;
import static com.solbemex.login.SignInFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.mlearning.R;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.home.WelcomeActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AuthEndpoints;

/** Device binding (LoginBindActivity) and the portal button, against the stand-in's auth server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class LoginBindActivityTest {

    /**
     * The configuration from configure; the links test removes a key from it before reopening the
     * screen.
     */
    private JSONObject config;

    @Before
    public void setUp() throws Exception {
        config = SignInFixture.configure();
    }

    /**
     * returnable says whether the screen may simply be left with back.
     */
    private static LoginBindActivity open(boolean returnable) {
        Intent intent = new Intent(BaseApplication.getInstance(), LoginBindActivity.class).putExtra("returnable", returnable);
        return Robolectric.buildActivity(LoginBindActivity.class, intent).setup().get();
    }

    /** The screen's one request, busy until its reply has been handled. */
    private static ServiceRequestAsync requestOf(LoginBindActivity bind) throws Exception {
        // Reads the private field by reflection so tests can wait until the reply has been
        // handled.
        Field field = LoginBindActivity.class.getDeclaredField("httpRequest");
        field.setAccessible(true);
        return (ServiceRequestAsync) field.get(bind);
    }

    /**
     * Fills the four fields; an empty string leaves that field blank.
     */
    private static void type(Activity activity, String name, String idnum, String phone, String code) {
        ((EditText) activity.findViewById(R.id.login_input_name)).setText(name);
        ((EditText) activity.findViewById(R.id.login_input_id)).setText(idnum);
        ((EditText) activity.findViewById(R.id.login_input_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.login_input_verify)).setText(code);
    }

    @Test
    public void bindWithTheSentCodeReturnsTheUserToTheCaller() throws Exception {
        LoginBindActivity bind = open(true);
        // The tips line shows the configured SMS tips, which must not be empty.
        assertEquals(BaseConstant.SMS_TIPS, ((TextView) bind.findViewById(R.id.login_tips)).getText().toString());
        assertFalse(BaseConstant.SMS_TIPS.isEmpty());
        // Removed so that a code appearing later proves a new one was sent.
        AuthEndpoints.codes.remove(PHONE);
        type(bind, NAME, IDNUM, PHONE, "");
        Button send = bind.findViewById(R.id.login_send_verify);
        send.performClick();
        // Sending disables the button and starts a countdown shown in seconds.
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().endsWith("秒"));
        // Waits until the stub has stored a code and the request has finished.
        waitFor(() -> AuthEndpoints.codes.containsKey(PHONE) && !requestOf(bind).isRequesting());

        ((EditText) bind.findViewById(R.id.login_input_verify)).setText(AuthEndpoints.codes.get(PHONE));
        // Binds with the code the stub actually sent.
        bind.findViewById(R.id.login_bind).performClick();
        waitFor(bind::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        Intent result = shadowOf(bind).getResultIntent();
        assertEquals(STUID, result.getStringExtra("stuid"));
        assertEquals(NAME, result.getStringExtra("uname"));
        assertEquals(PHONE, result.getStringExtra("phone"));
        assertEquals(IDNUM, result.getStringExtra("idnum"));
        // The stub now maps this device to the bound user.
        assertEquals(STUID, AuthEndpoints.devices.get(BaseApplication.getInstance().getDeviceId_2()));
    }

    @Test
    public void eachEmptyFieldGivesItsOwnMessageAndSendsNothing() {
        LoginBindActivity bind = open(true);
        long before = requests("bind");
        // Each step fills one more field, so each click fails on the first empty one; the messages
        // are listed in the same order.
        String[][] steps = {{"", "", "", ""}, {NAME, "", "", ""}, {NAME, IDNUM, "", ""}, {NAME, IDNUM, PHONE, ""}};
        int[] messages = {R.string.login_error_user, R.string.login_error_id, R.string.login_error_phone, R.string.login_error_verify};
        for (int i = 0; i < steps.length; i++) {
            type(bind, steps[i][0], steps[i][1], steps[i][2], steps[i][3]);
            bind.findViewById(R.id.login_bind).performClick();
            assertEquals(bind.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // No step sent a bind request.
        assertEquals(before, requests("bind"));
        assertFalse(bind.isFinishing());
    }

    @Test
    public void wrongCodeKeepsTheScreenOpenWithTheServersMessage() throws Exception {
        LoginBindActivity bind = open(true);
        // The stored code differs from the typed one, so the server rejects the bind.
        AuthEndpoints.codes.put(PHONE, "123456");
        type(bind, NAME, IDNUM, PHONE, "654321");
        bind.findViewById(R.id.login_bind).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bind.isFinishing());
        // No binding is recorded for the device.
        assertNull(AuthEndpoints.devices.get(BaseApplication.getInstance().getDeviceId_2()));
    }

    @Test
    public void unknownUserGetsTheServersMessageAndMayAskAgainAtOnce() throws Exception {
        LoginBindActivity bind = open(true);
        // A phone number the stub does not know, so the server refuses to send a code.
        type(bind, NAME, IDNUM, "13900000000", "");
        Button send = bind.findViewById(R.id.login_send_verify);
        send.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("姓名、身份证号与手机号不匹配",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The button is enabled again with its original label, so no countdown holds the user
        // back.
        assertTrue(send.isEnabled());
        assertEquals("获取验证码", send.getText().toString());
    }

    @Test
    public void linksOpenTheirPagesAndThePortalButtonFindsNoPortalApp() {
        LoginBindActivity bind = open(true);
        bind.findViewById(R.id.login_fix_phone).performClick();
        Intent page = shadowOf(bind).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The change-phone link opens the configured URL.
        assertEquals(config.optString("url_change_phone"), page.getStringExtra("url"));

        TextView privacy = bind.findViewById(R.id.person_privacy);
        Spanned text = (Spanned) privacy.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            span.onClick(privacy);
        }
        // The two links may open in either order, so the URLs are compared as sets.
        Set<String> opened = new HashSet<>(Arrays.asList(shadowOf(bind).getNextStartedActivity().getStringExtra("url"),
                shadowOf(bind).getNextStartedActivity().getStringExtra("url")));
        assertEquals(new HashSet<>(Arrays.asList(BaseConstant.getPrivacyPolicy(), BaseConstant.getUserAgreement())), opened);

        View portal = bind.findViewById(R.id.person_ywx_login);
        // The portal button is hidden; clearing authCode first lets the click be shown to set
        // nothing.
        assertEquals(View.GONE, portal.getVisibility());
        WelcomeActivity.authCode = null;
        portal.performClick();
        assertNull(WelcomeActivity.authCode);
        // With no portal app found, no activity is started.
        assertNull(shadowOf(bind).getNextStartedActivity());

        // Without url_change_phone, a newly opened screen hides the change-phone link.
        config.remove("url_change_phone");
        assertEquals(View.GONE, open(true).findViewById(R.id.login_fix_phone).getVisibility());
    }

    @Test
    public void withoutReturnTheSecondBackExitsTheApp() {
        LoginBindActivity bind = open(false);
        // The first back press only shows a toast; the second finishes the screen.
        bind.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序.", ShadowToast.getTextOfLatestToast());
        assertFalse(bind.isFinishing());
        bind.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(bind.isFinishing());
    }
}
