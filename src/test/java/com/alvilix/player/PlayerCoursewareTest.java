/*
 * Checks how coursewares are opened and played: each test opens one through the web page's bridge,
 * through PlayerHelper.Open by ids, or by a direct intent, then builds the resulting screen under
 * Robolectric. It asserts which screen was chosen, which request lines reached the server, and
 * which learning reports arrived. Reports are read through reportCommands and
 * CourseEndpoints.reports; the waits treat command "0" as the open report and "2" as the close
 * report. Downloads and reports finish asynchronously, so every assertion on them comes after a
 * waitFor on the same condition. setUp must run first, because it signs in and captures the
 * application that every helper uses.
 */
package com.alvilix.player;

import static android.os.Looper.getMainLooper;
import static com.solbemex.ycpx.YcpxCourseDetailActivityTest.reportCommands;
import static com.solbemex.ycpx.YcpxCourseDetailActivityTest.signInForCourses;
import static com.solbemex.ycpx.YcpxCourseDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.scorm.ScormApi;
import com.alvilix.scorm.ScormWebView;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.common.BaseWebViewBridge;
import com.solbemex.common.BaseWebViewFragment;
import com.solbemex.login.LoginEntity;
import com.solbemex.ycpx.YcpxCourseDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import backend.CourseEndpoints;
import backend.StubServer;

/** Courseware opened by ids, the PDF player and the web and image player with SCORM. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PlayerCoursewareTest {

    private StubServer server;
    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        // signInForCourses returns the server whose requests list the tests later search for exact
        // request lines.
        server = signInForCourses();
        app = (BaseApplication) RuntimeEnvironment.getApplication();
    }

    /** The player screen PlayerHelper opens for a courseware of course C100 in class B1 ("" ids: no log). */
    private Intent openByIds(String classid, String lessonid, String courseid, String name) throws Exception {
        // Open must report success. Passing "" for classid and lessonid is how the no-report test
        // gets a player whose log is never started.
        assertTrue(new PlayerHelper().Open(app, classid, lessonid, courseid, name, "F1", "t", "s", "o", "e", "", ""));
        // The start is asynchronous, so poll with peek until an intent appears.
        // getNextStartedActivity then pops it, so a second openByIds in the same test sees its own
        // intent and not the first one.
        waitFor("the player screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static BaseWebViewFragment fragmentOf(AppCompatActivity activity) {
        // Every screen here hosts a BaseWebViewFragment in the common container. The cast throws
        // ClassCastException if a different fragment sits there.
        return (BaseWebViewFragment) activity.getSupportFragmentManager().findFragmentById(com.alvilix.common.R.id.id_fragment_container);
    }

    @Test
    public void bridgeOpenCourseQueriesTheResourceAndRoutesIt() throws Exception {
        Intent page = new Intent(app, BaseWebViewActivity.class);
        page.putExtra("url", "https://portal.example/web/appmodule/study/index.html");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseWebViewActivity web = Robolectric.buildActivity(BaseWebViewActivity.class, page).setup().get();
        // This is the object the page reaches under JS_OBJECT_NAME, so calling openCourse on it is
        // the same call the page script makes.
        BaseWebViewBridge bridge = (BaseWebViewBridge) shadowOf(fragmentOf(web).webView).getJavascriptInterface(BaseWebViewFragment.JS_OBJECT_NAME);

        // the page passes classid, lessonid, courseid, name, fileid, title, summary, optional, external, scene, classtype
        bridge.openCourse("B1", "C100", "W3", "第三讲 文档", "F1", "岗位", "专业", "必修", "外部", "场景", "类型");
        // The player is started from the web activity and not the application, so it is that
        // activity's shadow that is polled.
        waitFor("the PDF player", () -> shadowOf(web).peekNextStartedActivity() != null);
        Intent intent = shadowOf(web).getNextStartedActivity();
        // The resource query answered for W3 and F1 is what routes this courseware to the PDF
        // player.
        assertEquals(PlayerPDFActivity.class.getName(), intent.getComponent().getClassName());
        PlayerEntity entity = (PlayerEntity) intent.getSerializableExtra("param");
        assertEquals("W3", entity.courseid);
        assertEquals("B1", entity.classid);
        assertEquals("第三讲 文档", entity.name);
        // The bridge's second argument ends up as lessonid in external, while its third becomes
        // courseid. The fifth and sixth arguments become fenyuanid and jobid.
        assertEquals("C100", entity.external.get("lessonid"));
        assertEquals("F1", entity.external.get("fenyuanid"));
        assertEquals("岗位", entity.external.get("jobid"));
        // The query line carries the courseid and the file id, with an empty token value.
        assertTrue(server.requests.contains("GET res.example /resource/query?cid=W3&fid=F1&token="));
    }

    @Test
    public void videoByIdsOpensTheCourseScreenWithItsOneClip() throws Exception {
        // W1 is routed to the course detail screen rather than to a player activity.
        Intent intent = openByIds("B1", "C100", "W1", "第一讲 视频");
        assertEquals(YcpxCourseDetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<YcpxCourseDetailActivity> controller = Robolectric.buildActivity(YcpxCourseDetailActivity.class, intent).setup();
        ListView clips = (ListView) controller.get().findViewById(com.alvilix.mlearning.R.id.learning_clip_list);
        assertEquals(1, clips.getAdapter().getCount());
        // Clicking the adapter's own row view runs the list's item listener the same way a tap
        // would.
        clips.performItemClick(clips.getAdapter().getView(0, null, clips), 0, 0);
        // Both must happen: the HD playlist of W1 is fetched, and an open report is sent.
        waitFor("the playlist and the open report", () -> server.requests.contains("GET res.example /media/W1/HD/video.m3u8")
                && reportCommands().contains("0"));
        // The report's lessonid comes from the second argument of openByIds.
        assertEquals("C100", CourseEndpoints.reports.get(0).getString("lessonid"));
        controller.pause().stop().destroy();
    }

    @Test
    public void pdfCoursewareDownloadsShowsItsPagesAndReports() throws Exception {
        Intent intent = openByIds("B1", "C100", "W3", "第三讲 文档");
        ActivityController<PlayerPDFActivity> controller = Robolectric.buildActivity(PlayerPDFActivity.class, intent).setup();
        PlayerPDFActivity pdf = controller.get();
        // The title is built as "name page / count", so "1 / 1" only appears once the downloaded
        // document has been opened.
        waitFor("the document", () -> "第三讲 文档 1 / 1".equals(String.valueOf(pdf.getTitle())));
        // The download is written to pdf/temp.pdf in the cache directory. A non-empty file shows
        // that bytes were saved there.
        assertTrue(new File(pdf.getCacheDir(), "pdf/temp.pdf").length() > 0);
        waitFor("the open report", () -> reportCommands().contains("0"));
        // Destroying the player is what triggers the close report, so the wait for "2" has to
        // follow the teardown.
        controller.pause().stop().destroy();
        waitFor("the close report", () -> reportCommands().contains("2"));
        assertEquals("C100", CourseEndpoints.reports.get(0).getString("lessonid"));
    }

    @Test
    public void pdfAddressWithAQueryIsDownloaded() throws Exception {
        // Only a url is given, with no PlayerEntity, so no name is available for the title.
        Intent intent = new Intent(app, PlayerPDFActivity.class).putExtra("url", "http://res.example/media/W3/PDF/FILE.pdf?v=2");
        PlayerPDFActivity pdf = Robolectric.buildActivity(PlayerPDFActivity.class, intent).setup().get();
        // Without a name, the title starts with the player's default label followed by the page
        // counter.
        waitFor("the document", () -> "课件播放 1 / 1".equals(String.valueOf(pdf.getTitle())));
        // The query string "?v=2" is kept unchanged in the download request.
        assertTrue(server.requests.contains("GET res.example /media/W3/PDF/FILE.pdf?v=2"));
        pdf.finish();
    }

    @Test
    public void reportCarriesTheSessionType() throws Exception {
        LoginEntity login = app.getLoginEntity();
        PlayerLearningLog log = new PlayerLearningLog();
        log.init(login.stuid, login.fenyuan, "B1", "W3", "第三讲 文档", 0, 0, 100, "", 0, 1,
                PlayerLearningLog.getExternalXml(login.stuid, login.uname, "", "B1", "C100", "W3", "F1", "", "", "", "", "", 11, 100), app);
        // report(0, 0, 0) sends the open command, which the wait below looks for as "0".
        log.report(0, 0, 0);
        waitFor("the open report", () -> reportCommands().contains("0"));
        // The first stored report must carry 1 in its type field.
        assertEquals(1, CourseEndpoints.reports.get(0).getInt("type"));
    }

    @Test
    public void hourPromptIsShownOnceUntilItIsAnswered() throws Exception {
        // Two players are open at the same time, and each one must raise its own prompt.
        PlayerPDFActivity pdf = Robolectric.buildActivity(PlayerPDFActivity.class, openByIds("B1", "C100", "W3", "第三讲 文档")).setup().get();
        waitFor("the document", () -> "第三讲 文档 1 / 1".equals(String.valueOf(pdf.getTitle())));
        PlayerWebActivity web = Robolectric.buildActivity(PlayerWebActivity.class, openByIds("B1", "C100", "W4", "第四讲 网页")).setup().get();
        waitFor("the entry page", () -> shadowOf(fragmentOf(web).webView).getLastLoadedUrl() != null);
        for (AppCompatActivity player : new AppCompatActivity[] {pdf, web}) {
            // both were opened more than an hour ago
            Field opened = player.getClass().getDeclaredField("lastTipsTime");
            // lastTipsTime is private, so it is reached by reflection.
            opened.setAccessible(true);
            // Moving it back by 3,700,000 ms (about 61.7 minutes) puts it past the one-hour mark
            // of 3,600,000 ms.
            opened.setLong(player, opened.getLong(player) - 3700000);
        }
        // the two-minute task runs twice in each player while the prompt stays unanswered
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        int prompts = 0;
        // getShownDialogs includes every dialog ever shown. Keeping only those still showing with
        // the exact prompt text gives 2, one per player, even though the task ran twice in each.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && "本课件您已经学习超过1小时，是否继续学习！".equals(message.getText().toString())) {
                prompts++;
            }
        }
        assertEquals(2, prompts);
        pdf.finish();
        web.finish();
    }

    @Test
    public void reportRejectedByTheServerIsShown() throws Exception {
        Intent intent = openByIds("B1", "C100", "W3", "第三讲 文档");
        // The static key is changed before the activity is built, so its open report is encrypted
        // with a key the server refuses.
        PlayerLearningLog.AES_LEARNINGLOG_KEY = "AnotherKey000001";
        PlayerPDFActivity pdf = Robolectric.buildActivity(PlayerPDFActivity.class, intent).setup().get();
        // The refusal surfaces as an AlertDialog, which the test waits for as the latest dialog.
        waitFor("the rejection", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("学习记录汇报失败，有可能您在其他设备上开始学习或长时间中断，继续学习将无法记录学习痕迹！",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A refused report is not stored by the server.
        assertTrue(CourseEndpoints.reports.isEmpty());
        pdf.finish();
    }

    @Test
    public void webCoursewareLoadsItsIndexEntryWithTheScormApi() throws Exception {
        Intent intent = openByIds("B1", "C100", "W4", "第四讲 网页");
        PlayerWebActivity web = Robolectric.buildActivity(PlayerWebActivity.class, intent).setup().get();
        BaseWebViewFragment fragment = fragmentOf(web);
        // The entry page is resolved to sco1/index.html under the RA folder of W4.
        waitFor("the entry page", () -> "http://res.example/media/W4/RA/sco1/index.html".equals(shadowOf(fragment.webView).getLastLoadedUrl()));
        assertTrue(fragment.webView instanceof ScormWebView);
        // the package's script calls the SCORM 1.2 runtime as the page's "API" object
        ScormApi api = (ScormApi) shadowOf(fragment.webView).getJavascriptInterface("API");
        // The runtime answers with strings. LMSGetValue returns "" before anything is set and then
        // returns the value set in between.
        assertEquals("true", api.LMSInitialize(""));
        assertEquals("", api.LMSGetValue("cmi.core.lesson_status"));
        assertEquals("true", api.LMSSetValue("cmi.core.lesson_status", "completed"));
        assertEquals("completed", api.LMSGetValue("cmi.core.lesson_status"));
        assertEquals("true", api.LMSCommit(""));
        assertEquals("true", api.LMSFinish(""));
        waitFor("the open report", () -> reportCommands().contains("0"));
        // The stored report names the courseid W4.
        assertEquals("W4", CourseEndpoints.reports.get(0).getString("courseid"));
    }

    @Test
    public void webCoursewareWithoutLessonIdsOpensWithoutReports() throws Exception {
        // Empty classid and lessonid mean no learning log is started.
        Intent intent = openByIds("", "", "W4", "第四讲 网页");
        PlayerWebActivity web = Robolectric.buildActivity(PlayerWebActivity.class, intent).setup().get();
        BaseWebViewFragment fragment = fragmentOf(web);
        waitFor("the entry page", () -> "http://res.example/media/W4/RA/sco1/index.html".equals(shadowOf(fragment.webView).getLastLoadedUrl()));
        // There is no event to wait for when nothing should happen, so the test sleeps 200 ms and
        // then drains the main looper. Any report already queued would have arrived by then.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertTrue(CourseEndpoints.reports.isEmpty());
    }

    @Test
    public void imageCoursewareShowsTheImageAndReports() throws Exception {
        Intent intent = openByIds("B1", "C100", "W5", "第五讲 图片");
        PlayerWebActivity web = Robolectric.buildActivity(PlayerWebActivity.class, intent).setup().get();
        // Image coursewares are shown through loadDataWithBaseURL, not loadUrl, so it is the
        // loaded data that gets inspected.
        shadowOf(getMainLooper()).idle();
        String data = shadowOf(fragmentOf(web).webView).getLastLoadDataWithBaseURL().data;
        // The page data is used as the failure message, so a mismatch prints the markup that was
        // generated.
        assertTrue(data, data.contains("<img src=\"http://res.example/media/W5/RA/RAWFILE.png\" />"));
        waitFor("the open report", () -> reportCommands().contains("0"));
        // The status map key is pipe-joined and ends in the courseid W5.
        assertNotNull(CourseEndpoints.statuses.get("10001|W5"));
    }
}
