/*
 * Opens the live room screen with a room id and chat and web page URLs, checks that both page
 * fragments are placed, and follows the reports sent to LiveEndpoints. Opening must send a
 * learning report with cmd 0 and one live report. Destroying the screen must send cmd 2 and a
 * second live report, whose times cover how long the room was open.
 */
package com.solbemex.ycpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.alvilix.mlearning.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import backend.LiveEndpoints;
import backend.StubServer;

/** The live room shows the live and chat pages and reports the viewing time. */
@RunWith(RobolectricTestRunner.class)
public class YcpxLiveActivityTest {

    /**
     * Polls for up to 15 s, idling the main looper between checks; it does not fail on timeout and
     * leaves that to the asserts after it.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean hasCmd(int cmd) {
        // True once any learning report carries the given cmd, wherever it sits in the list.
        for (JSONObject report : LiveEndpoints.learningReports) {
            if (report.optInt("cmd") == cmd) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void liveRoomReportsTheViewingTime() throws Exception {
        StubServer.start();
        // Reports from earlier tests are cleared so that index 0 and the last index refer to this
        // room.
        LiveEndpoints.learningReports.clear();
        LiveEndpoints.liveReports.clear();
        // Student S1001 named 张三; these values must come back as stuid, userid and nickname in the
        // reports.
        LoginEntity login = new LoginEntity();
        login.stuid = "S1001";
        login.uname = "张三";
        login.fenyuan = "F01";
        login.token = "apptoken";
        BaseApplication.getInstance().setLoginEntity(login);

        // rid R77 is the courseid in the learning report and the liveid in the live report.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxLiveActivity.class)
                .putExtra("title", "安全直播课").putExtra("rid", "R77")
                .putExtra("url_chat", "https://portal.example/live/chat?rid=R77&stuid=S1001")
                .putExtra("url_web", "https://portal.example/live/room?rid=R77");
        ActivityController<YcpxLiveActivity> room = Robolectric.buildActivity(YcpxLiveActivity.class, intent).setup();
        // Runs the work posted during setup so that both containers hold a fragment when checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(room.get().getSupportFragmentManager().findFragmentById(R.id.live_web_container));
        assertNotNull(room.get().getSupportFragmentManager().findFragmentById(R.id.live_chat_container));

        // Opening sends learning cmd 0 plus the first live report.
        idleUntil(() -> hasCmd(0) && LiveEndpoints.liveReports.size() == 1);
        JSONObject opened = LiveEndpoints.learningReports.get(0);
        assertEquals(0, opened.getInt("cmd"));
        assertEquals("R77", opened.getString("courseid"));
        assertEquals("S1001", opened.getString("stuid"));
        JSONObject live = LiveEndpoints.liveReports.get(0);
        assertEquals("R77", live.getString("liveid"));
        assertEquals("S1001", live.getString("userid"));
        assertEquals("张三", live.getString("nickname"));

        // The room stays open for 300 ms of wall time, the least the close reports must account
        // for, so duration and the viewing time are counted in milliseconds.
        Thread.sleep(300);
        room.pause().stop().destroy();
        // Destroying the screen sends the closing reports.
        idleUntil(() -> hasCmd(2) && LiveEndpoints.liveReports.size() == 2);

        JSONObject closed = LiveEndpoints.learningReports.get(LiveEndpoints.learningReports.size() - 1);
        assertEquals(2, closed.getInt("cmd"));
        assertTrue(closed.toString(), closed.getInt("duration") >= 300);
        // The live report's guid keys the viewing time kept by LiveEndpoints for this visit.
        long viewed = LiveEndpoints.viewingTime.get(live.getString("guid"));
        assertTrue(String.valueOf(viewed), viewed >= 300);
    }
}
