package com.solbemex.ycpx;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.login.LoginEntity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.AuthEndpoints;
import backend.ClassEndpoints;
import backend.ConfigEndpoints;
import backend.StubServer;

/** Shared set-up of the ycpx tests: the backend stand-in, the served configuration and a signed-in student. */
final class YcpxTestSupport {
    private YcpxTestSupport() {
    }

    /** Starts the stand-in, applies config.json as the app's update check does, signs in the student. */
    static StubServer setUp(String stuid) throws Exception {
        StubServer server = StubServer.start();
        ClassEndpoints.reset();
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        JSONObject all = ConfigEndpoints.content();
        JSONObject config = all.getJSONObject("config");
        app.setTemplates(all.getJSONObject("templates"));
        app.setConfiguration(config);
        BaseConstant.Initialize(config);
        LoginEntity login = LoginEntity.CreateFromJson(AuthEndpoints.login(stuid));
        login.setLogin(true);
        app.setLoginEntity(login);
        return server;
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the server has seen count requests, then lets their replies reach the main looper. */
    static void awaitRequests(StubServer server, int count) throws InterruptedException {
        await(() -> server.requests.size() >= count);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** A finger dragging down from the top of the pull-to-refresh list, far enough to refresh. */
    static void pullDown(View view) {
        drag(view, 10, 400);
    }

    /** A finger dragging from y0 to y1 over the view, then lifting. */
    static void drag(View view, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 50, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 50, y1, 0));
        shadowOf(getMainLooper()).idle();
    }
}
