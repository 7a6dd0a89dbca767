/*
 * Checks the settings screen for a signed-in student: the version label, the update check ending
 * in the "latest" toast, the agreement and privacy rows opening the web view with their URLs, and
 * logout. The steps run in one order on one activity, because each click's started intent is read
 * right after that click. The login set up first is what the logout step later has to clear.
 */
package com.solbemex.ycpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.login.LoginActivity;
import com.solbemex.login.LoginEntity;
import com.alvilix.mlearning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.StubServer;

/** The settings screen shows the version, checks for updates, opens its pages and logs out. */
@RunWith(RobolectricTestRunner.class)
public class YcpxSettingsActivityTest {

    @Test
    public void settingsChecksForUpdatesOpensEachPageAndLogsOut() throws Exception {
        StubServer.start();
        BaseApplication app = BaseApplication.getInstance();
        LoginEntity login = new LoginEntity();
        login.stuid = "S1001";
        login.token = "apptoken";
        // The entity is marked signed in here so that the logout at the end has a login to clear,
        // which the haveLogon check then confirms.
        login.setLogin(true);
        app.setLoginEntity(login);
        YcpxSettingsActivity settings = Robolectric.buildActivity(YcpxSettingsActivity.class).setup().get();

        assertTrue(((TextView) settings.findViewById(R.id.settings_version)).getText().toString().contains("3.3.2190"));

        settings.findViewById(R.id.settings_update).performClick();
        String latest = settings.getString(R.string.settings_update_latest);
        // The update result is polled for up to 10 s of wall-clock time, and the main looper is
        // idled on each pass so that posted work such as the toast can run. If the toast never
        // matches, the assertEquals below reports the last toast text.
        long end = System.currentTimeMillis() + 10000;
        while (!latest.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(latest, ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.settings_agreement).performClick();
        // getNextStartedActivity takes the started intents one at a time in order. Reading each
        // one straight after its click keeps the agreement, privacy and login intents apart.
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(BaseConstant.getUserAgreement(), page.getStringExtra("url"));
        settings.findViewById(R.id.settings_privacy).performClick();
        assertEquals(BaseConstant.getPrivacyPolicy(), shadowOf(settings).getNextStartedActivity().getStringExtra("url"));

        // Logout is expected to start the login screen with isRoot set to true, clear the app's
        // login and finish the settings screen.
        settings.findViewById(R.id.settings_logout).performClick();
        Intent signIn = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("isRoot", false));
        assertFalse(app.haveLogon());
        assertTrue(settings.isFinishing());
    }
}
