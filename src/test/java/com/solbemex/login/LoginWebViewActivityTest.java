/*
 * Drives the web login screen end to end under Robolectric. It configures the app from StubServer,
 * opens LoginWebViewActivity with a title and an app-id parameter, and checks that its web
 * fragment loaded BaseConstant.URL_LOGIN_PAGE. It then plays the page's part by calling the
 * JavaScript bridge's loginCompleted with the login reply that AuthEndpoints builds for STUID.
 * Last, it checks that the app is signed in as that user, MainActivity starts and the login screen
 * finishes.
 */
package com.solbemex.login;

import static com.solbemex.login.SignInFixture.NAME;
import static com.solbemex.login.SignInFixture.STUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewBridge;
import com.solbemex.common.BaseWebViewFragment;
import com.solbemex.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.AuthEndpoints;

/** The web login page (LoginWebViewActivity), finished by the page's loginCompleted bridge call. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class LoginWebViewActivityTest {

    @Test
    public void loginPageSignsInThroughTheBridgeAndOpensHome() throws Exception {
        // configure starts StubServer and applies its config to BaseApplication and BaseConstant,
        // so it has to run before the activity is built.
        SignInFixture.configure();
        Intent intent = new Intent(BaseApplication.getInstance(), LoginWebViewActivity.class)
                .putExtra("title", "登录").putExtra("param", "{\"appid\":11}");
        LoginWebViewActivity page = Robolectric.buildActivity(LoginWebViewActivity.class, intent).setup().get();
        BaseWebViewFragment fragment = (BaseWebViewFragment) page.getSupportFragmentManager()
                .findFragmentById(com.alvilix.common.R.id.id_fragment_container);
        assertEquals(BaseConstant.URL_LOGIN_PAGE, fragment.webView.getUrl());

        // what the page sends when its own sign-in is done: the login data, as pwdlogin's item
        BaseWebViewBridge bridge = (BaseWebViewBridge) shadowOf(fragment.webView).getJavascriptInterface(BaseWebViewFragment.JS_OBJECT_NAME);
        // The interface is fetched from the WebView shadow under JS_OBJECT_NAME and called
        // directly, as page script would call it. The third argument is the JSON text of the same
        // login item that SignInFixture.signIn passes to LoginEntity.CreateFromJson.
        bridge.callFunction("system", "loginCompleted", AuthEndpoints.login(STUID).toString(), "");

        LoginEntity user = BaseApplication.getInstance().getLoginEntity();
        assertTrue(user.isLogin());
        assertEquals(NAME, user.uname);
        assertTrue(BaseApplication.getInstance().haveLogon());
        // getNextStartedActivity returns the first started intent not yet read, so this is the
        // screen the bridge call opened.
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
