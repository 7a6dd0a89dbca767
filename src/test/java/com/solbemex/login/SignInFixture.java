package com.solbemex.login;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import backend.AuthEndpoints;
import backend.ConfigEndpoints;
import backend.StubServer;

/** The app configured as the stand-in's configuration sets it up, a signed-in user, and waiting for replies. */
public final class SignInFixture {
    public static final String STUID = "10001";
    public static final String NAME = "张三";
    public static final String IDNUM = "110101199001011234";
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "Study#2024";

    private SignInFixture() {
    }

    /** Starts the stand-in and applies its configuration (with its own wrapped keys, as the config server sends them). */
    public static JSONObject configure() throws Exception {
        StubServer.start();
        JSONObject config = ConfigEndpoints.content().getJSONObject("config");
        BaseApplication app = BaseApplication.getInstance();
        app.setConfiguration(config);
        app.setTemplates(StubServer.readJson("config.json").getJSONObject("templates"));
        BaseConstant.Initialize(config);
        return config;
    }

    /** The user signed in as pwdlogin's reply does it: the stand-in's login item through LoginEntity.CreateFromJson. */
    public static LoginEntity signIn(String stuid) throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        AuthEndpoints.devices.put(app.getDeviceId_2(), stuid);
        LoginEntity login = LoginEntity.CreateFromJson(AuthEndpoints.login(stuid));
        login.setLogin(true);
        app.setLoginEntity(login);
        return login;
    }

    /** Runs the main looper until the condition holds (replies arrive on it), failing after 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Requests the stand-in got for an auth endpoint (e.g. "pwdlogin"). */
    public static long requests(String endpoint) {
        return StubServer.start().requests.stream().filter(r -> r.endsWith("auth.example /app/" + endpoint)).count();
    }
}
