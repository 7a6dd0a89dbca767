/*
 * Exercises the course detail screen against the StubServer: loading the detail, tabs and clip
 * list, playing video and audio clips, opening a document clip, likes and favourites, and the
 * learning reports that each play session sends. signInForCourses resets the course data and signs
 * user 10001 in before each test, and open() then waits until the six clips and the served course
 * name have arrived. Replies come on other threads, so each check goes through waitFor, which
 * idles the main looper between polls, while playUntil advances the looper's clock a second at a
 * time to let a clip play. Reports are grouped by the session guid read from the screen's
 * learning_log field.
 */
package com.solbemex.ycpx;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvilix.common.player.PlayerCoverage;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;
import com.alvilix.player.PlayerPDFActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.login.LoginEntity;
import com.tencent.liteav.demo.superplayer.SuperPlayerDef;
import com.tencent.liteav.demo.superplayer.SuperPlayerProgressView;
import com.tencent.liteav.demo.superplayer.SuperPlayerView;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.AuthEndpoints;
import backend.CourseEndpoints;
import backend.ConfigEndpoints;
import backend.StubServer;

/** Course detail, playing a clip, likes and favourites and its learning reports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class YcpxCourseDetailActivityTest {

    /**
     * Request log searched by requested() and counted to show that a click sent nothing.
     */
    private StubServer server;
    /**
     * Set by open() and by the tests that build the screen themselves, so tearDown can shut down
     * whichever screen is left.
     */
    private ActivityController<YcpxCourseDetailActivity> controller;
    /**
     * The screen under test; sessionGuid() and the view lookups read it.
     */
    private YcpxCourseDetailActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts signed in with a cleared request log and
        // reset course data.
        server = signInForCourses();
    }

    /** The course stand-in reset and user 10001 signed in with the served configuration. */
    public static StubServer signInForCourses() throws Exception {
        StubServer server = StubServer.start();
        // Cleared right after start so that requested() and the request counts begin from this
        // test's traffic.
        server.requests.clear();
        // Resets CourseEndpoints before a test adds its own entries to lastCourse, statuses,
        // favourites or likes.
        CourseEndpoints.reset();
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        JSONObject config = ConfigEndpoints.content().getJSONObject("config");
        // BaseConstant is set from the configuration served by ConfigEndpoints before any screen
        // reads it.
        BaseConstant.Initialize(config);
        // The signed-in user; stuid 10001 is the first half of every "10001|..." key the tests put
        // into or read from CourseEndpoints.
        LoginEntity login = new LoginEntity();
        login.stuid = "10001";
        login.uname = "张三";
        login.fenyuan = "GZ01";
        login.token = "apptoken";
        login.uaa_token = "gateway-token";
        // The user's interface base is AuthEndpoints.BASE_URL, which is why the delayed-detail
        // test hooks cou_detail under that URL's path on the auth host.
        login.xtinterface = AuthEndpoints.BASE_URL;
        // Marked as signed in before it is handed to the application.
        login.setLogin(true);
        app.setLoginEntity(login);
        return server;
    }

    @After
    public void tearDown() {
        // Null when a test closed the screen itself and cleared the field, as
        // detailArrivingAfterTheScreenClosedIsTakenQuietly does.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper until the condition holds (the stand-in server answers on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline is on the wall clock, not on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so one that already holds returns without idling.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The sleep gives server threads time to answer, and idle then runs whatever they
            // posted to the main thread before the next check.
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Lets the loaded media play second by second (fake time) until the condition holds. */
    static void playUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 one-second steps, so a clip must finish within one minute of looper
        // time; the 30 s video and the audio of under 10 s both fit.
        for (int second = 0; !condition.getAsBoolean(); second++) {
            assertTrue("not played to " + what, second < 60);
            // idleFor moves the main looper's clock ahead by one second and runs every callback
            // due in that second, and the short sleep lets other threads keep up.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
    }

    static boolean requested(StubServer server, String part) {
        // Substring match, so a part such as "video.m3u8" matches any request whose line contains
        // it, whatever the host or clip.
        for (String r : server.requests) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> reportCommands() {
        List<String> cmds = new ArrayList<String>();
        // Commands of every session in arrival order; optString gives "" for a report without cmd.
        for (JSONObject r : CourseEndpoints.reports) {
            cmds.add(r.optString("cmd"));
        }
        return cmds;
    }

    /** The report commands of one learning session, in the order the server got them. */
    static List<String> sessionReportCommands(String guid) {
        List<String> cmds = new ArrayList<String>();
        for (JSONObject r : CourseEndpoints.reports) {
            // Reports of other sessions are skipped, including any from an earlier test's screen
            // that is still reporting.
            if (guid.equals(r.optString("guid"))) {
                cmds.add(r.optString("cmd"));
            }
        }
        return cmds;
    }

    static String dialogMessage(Dialog dialog) {
        // Reads the AlertDialog's message TextView under the framework id android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent courseIntent() {
        // Course C100 in class B1. open() waits for the served name "安全生产基础", which differs from
        // the name given here, so that wait ends only once the detail reply is shown.
        YcpxCourseEntity course = new YcpxCourseEntity();
        course.classid = "B1";
        course.lessonid = "C100";
        course.lessonname = "课程";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxCourseDetailActivity.class);
        intent.putExtra("course_entity", course);
        return intent;
    }

    private YcpxCourseDetailActivity open() throws Exception {
        controller = Robolectric.buildActivity(YcpxCourseDetailActivity.class, courseIntent()).setup();
        activity = controller.get();
        // Six clips are served for C100; positions 0, 1, 2 and 5 are the video, audio, document
        // and untranscoded clips that the tests tap.
        waitFor("the clip list", () -> clips().getAdapter() != null && clips().getAdapter().getCount() == 6);
        waitFor("the course detail", () -> "安全生产基础".equals(((TextView) activity.findViewById(R.id.et_url)).getText().toString()));
        return activity;
    }

    private ListView clips() {
        return (ListView) activity.findViewById(R.id.learning_clip_list);
    }

    private void tapClip(int position) {
        ListView list = clips();
        // Uses a freshly inflated row as the clicked view and passes the position as both position
        // and id to the list's item listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private SuperPlayerView player() {
        return (SuperPlayerView) activity.findViewById(R.id.superVodPlayerView);
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the newest dialog is an AlertDialog that is still showing, so a dismissed
        // dialog or another kind of dialog does not end a wait.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void detailShowsTabsClipsCountsAndOffersTheLastClip() throws Exception {
        // Records W2 as user 10001's last clip in C100, which makes the screen ask whether to go
        // on with it.
        CourseEndpoints.lastCourse.put("10001|C100", "W2");
        open();
        // The evaluation tab comes later than the first four, so the wait is for all five children
        // of the indicator.
        waitFor("the evaluation tab", () -> ((TabPageIndicator) activity.findViewById(R.id.id_indicator)).getChildCount() == 5);
        TabPageIndicator tabs = (TabPageIndicator) activity.findViewById(R.id.id_indicator);
        String[] titles = {"章节", "信息", "讨论", "相关", "评价"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals("本课程介绍安全生产的基本知识。", ((TextView) activity.findViewById(R.id.learning_detail_desc)).getText().toString());
        // Like count 3 and favourite count 2 are the served starting values;
        // favouriteTogglesAndLikeCountsOnce counts from them.
        waitFor("the counts", () -> "3".equals(((TextView) activity.findViewById(R.id.course_love_count)).getText().toString()));
        assertEquals("2", ((TextView) activity.findViewById(R.id.course_favorite_count)).getText().toString());
        assertEquals("第一讲 视频", ((YcpxCourseClipEntity) clips().getAdapter().getItem(0)).couwarename);

        waitFor("the continue dialog", () -> latestAlert() != null);
        AlertDialog dialog = latestAlert();
        // W2's clip name appears in quotes in the question.
        assertEquals("您上次正播放课件\"第二讲 音频\"，是否继续播放？", dialogMessage(dialog));
        // Accepting plays W2 at once, which shows up as a resource query for cid W2 with fid F1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the last clip playing", () -> player().getPlayerState() == SuperPlayerDef.PlayerState.PLAYING);
        assertTrue(requested(server, "resource/query?cid=W2&fid=F1"));
    }

    @Test
    public void videoClipPlaysFromTheSavedPositionAndReportsOpenProgressAndClose() throws Exception {
        // A coverage created with 100, its range set to 0..30000 and point 0 marked complete; its
        // string form is stored with the status.
        PlayerCoverage saved = new PlayerCoverage(100);
        saved.setRanger(0, 30000);
        saved.setCompletePoint(0);
        // Saved status of W1 for user 10001: position 12000 out of a totaltime of 30000, so
        // playback resumes 12 s into the 30 s playlist.
        CourseEndpoints.statuses.put("10001|W1", new JSONObject().put("position", 12000).put("totaltime", 30000)
                .put("coverage", saved.getString()));
        open();
        tapClip(0);
        // The new session's open report "0" and the HD playlist request must both have arrived
        // before the checks.
        waitFor("the open report and the playlist", () -> sessionGuid() != null && sessionReportCommands(sessionGuid()).contains("0") && requested(server, "/media/W1/HD/video.m3u8"));
        String session = sessionGuid();
        // The progress bar starts from the saved coverage, not from zero.
        assertEquals(saved.getPercent(), player().getProgressView().getPercent());
        assertEquals(SuperPlayerDef.PlayerState.PLAYING, player().getPlayerState());

        // it plays on from 12 s of the 30 s playlist to its end
        playUntil("the end", () -> latestAlert() != null);
        assertEquals("课件已经播放完，是否播放下一个？", dialogMessage(latestAlert()));
        // Reaching the end sends report "1" for the same session.
        waitFor("the end report", () -> sessionReportCommands(session).contains("1"));
        // Once the clip has ended, its row shows the same percent as the player's bar.
        assertEquals("学习进度：" + player().getProgressView().getPercent() + "%",
                ((TextView) clips().getAdapter().getView(0, null, clips()).findViewById(R.id.clicp_percent)).getText().toString());

        // Finishing the screen closes the session with report "2".
        activity.finish();
        waitFor("the close report", () -> sessionReportCommands(session).contains("2"));
        // Exactly open, end and close, in that order, with nothing else for this session.
        assertEquals(java.util.Arrays.asList("0", "1", "2"), sessionReportCommands(session));
        JSONObject status = CourseEndpoints.statuses.get("10001|W1");
        // The position is saved at the end of the 30000 playlist. Playing from 12000 to 30000
        // covers 18000 of 30000, that is 60 percent, the least the stored coverage may show.
        assertEquals(30000, status.getInt("position"));
        assertTrue(new PlayerCoverage(status.getString("coverage"), 100).getPercent() >= 60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void progressBarSpreadsACoverageOfAnyCountOverItsWidth() {
        SuperPlayerProgressView bar = new SuperPlayerProgressView(RuntimeEnvironment.getApplication());
        // 50 segments, range 0 to 1000000 and complete point 990000: 990000 × 50 / 1000000 = 49.5,
        // which lies inside the 50th segment.
        bar.setValue(50);
        bar.setRanger(0, 1000000);
        bar.setCompletePoint(990000);
        // Measured and laid out at exactly 200 × 10, the bitmap's size, so each of the 50 segments
        // is 4 px wide.
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 200, 10);
        Bitmap bitmap = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // the last of 50 segments fills the last 4 of 200 pixels
        assertEquals(Color.rgb(0x22, 0xFF, 0xFF), bitmap.getPixel(198, 5));
    }

    @Test
    public void audioClipPlaysTheMp3OverTheAudioPicture() throws Exception {
        open();
        tapClip(1);
        // Clip 1 is the audio clip; its MP3 must be requested and playing.
        waitFor("the audio playing", () -> player().getPlayerState() == SuperPlayerDef.PlayerState.PLAYING && requested(server, "/media/W2/MP3/AUDIO.MP3"));
        // An audio clip shows the audiocourse drawable as the player's background.
        assertEquals(R.drawable.audiocourse, shadowOf(player().getBackground()).getCreatedFromResId());
        // No video playlist is requested for an audio clip.
        assertTrue(!requested(server, "video.m3u8"));
        // the mp3 lasts 383 frames of 1152 samples, just under 10 s
        playUntil("the end", () -> latestAlert() != null);
        // After the end question appears, the player is in END state.
        assertEquals(SuperPlayerDef.PlayerState.END, player().getPlayerState());
    }

    @Test
    public void clipOpenedWhileAnotherIsPausedClosesTheOldLog() throws Exception {
        open();
        tapClip(0);
        // Waits for the video's session to exist and send its open report before pausing.
        waitFor("the video playing", () -> player().getPlayerState() == SuperPlayerDef.PlayerState.PLAYING && sessionGuid() != null && sessionReportCommands(sessionGuid()).contains("0"));
        String video = sessionGuid();
        ((ViewGroup) player().getChildAt(1)).getChildAt(1).performClick(); // the player's pause button
        // The click pauses at once, so no wait is needed.
        assertEquals(SuperPlayerDef.PlayerState.PAUSE, player().getPlayerState());
        tapClip(1);
        // A new guid in learning_log shows that the audio's session has replaced the video's.
        waitFor("the audio's session", () -> sessionGuid() != null && !video.equals(sessionGuid()));
        String audio = sessionGuid();
        // the two sessions report on their own requests, and a screen of an earlier test may still report, so each
        // session is checked alone
        waitFor("the video's close and the audio's open report", () -> sessionReportCommands(video).size() >= 2 && !sessionReportCommands(audio).isEmpty());
        // The paused video is closed with "2" and never gets "1", because it was not played to the
        // end.
        assertEquals(java.util.Arrays.asList("0", "2"), sessionReportCommands(video));
        assertEquals(java.util.Arrays.asList("0"), sessionReportCommands(audio));
    }

    /** The guid of the screen's open learning log, or null when none is open. */
    private String sessionGuid() {
        try {
            // learning_log is private, so reflection reads it; if the field is renamed, every
            // caller fails through the AssertionError.
            Field field = YcpxCourseDetailActivity.class.getDeclaredField("learning_log");
            field.setAccessible(true);
            PlayerLearningLog log = (PlayerLearningLog) field.get(activity);
            return log == null ? null : log.guid;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void detailArrivingAfterTheScreenClosedIsTakenQuietly() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // the detail is held until the screen has closed
        server.on("auth.example", AuthEndpoints.BASE_URL.substring("https://auth.example".length()) + "cou_detail", r -> {
            // The handler thread blocks until release is counted down, for at most 10 s.
            release.await(10, TimeUnit.SECONDS);
            // It then replies with the course name and profile the screen waits for.
            return StubServer.Reply.result(2, 0, "成功", new JSONObject().put("items", new JSONArray()
                    .put(new JSONObject().put("couid", "C100").put("couname", "安全生产基础").put("couprofile", "简介"))));
        });
        try {
            controller = Robolectric.buildActivity(YcpxCourseDetailActivity.class, courseIntent()).setup();
            activity = controller.get();
            // The screen is destroyed while its detail request is still held.
            controller.pause().stop().destroy();
            // Cleared so that tearDown does not destroy the screen a second time.
            controller = null;
            release.countDown();
            // The late reply still reaches the destroyed screen's views, and the test passes only
            // if that causes no crash.
            waitFor("the course detail", () -> "安全生产基础".equals(((TextView) activity.findViewById(R.id.et_url)).getText().toString()));
        } finally {
            // A second countDown is harmless and frees the handler thread even when the test
            // failed before the first one.
            release.countDown();
            // Registers CourseEndpoints on the server again after this test's own cou_detail
            // handler.
            new CourseEndpoints().register(server);
        }
    }

    @Test
    public void clipListPassedAgainAfterAnUpdateKeepsItsRows() {
        YcpxCourseClipAdapter adapter = new YcpxCourseClipAdapter(RuntimeEnvironment.getApplication());
        List<YcpxCourseClipEntity> items = new ArrayList<YcpxCourseClipEntity>();
        items.add(new YcpxCourseClipEntity());
        adapter.init(items);
        items.add(new YcpxCourseClipEntity());
        // The same list object is passed twice, having grown by one item between the calls, and
        // the adapter must then count both items.
        adapter.init(items);
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void clipNotTranscodedShowsItsMessage() throws Exception {
        open();
        // Clip 5 is served as not yet transcoded.
        tapClip(5);
        waitFor("the toast", () -> "课件尚未转码完成，请稍后再点播！".equals(ShadowToast.getTextOfLatestToast()));
        // The player stays in END state, and no media under W6 is requested.
        assertEquals(SuperPlayerDef.PlayerState.END, player().getPlayerState());
        assertTrue(!requested(server, "/media/W6/"));
    }

    @Test
    public void documentClipOpensThePdfPlayer() throws Exception {
        open();
        tapClip(2);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor("the PDF player", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerPDFActivity.class.getName(), intent.getComponent().getClassName());
        PlayerEntity entity = (PlayerEntity) intent.getSerializableExtra("param");
        // The PDF player gets W3's media folder as its path and the lesson id in its external map.
        assertEquals("http://res.example/media/W3/", entity.path);
        assertEquals("C100", entity.external.get("lessonid"));
    }

    @Test
    public void chapterTabBuiltAfterTheDetailArrivedShowsItsLengthAndMarks() throws Exception {
        // User 10001 has already favourited and liked C100, so both icons must show their set
        // state.
        CourseEndpoints.favourites.add("10001|C100");
        CourseEndpoints.likes.add("10001|C100");
        // Only create() runs here; the screen is started, resumed and shown after the reply.
        controller = Robolectric.buildActivity(YcpxCourseDetailActivity.class, courseIntent()).create();
        activity = controller.get();
        // the detail reply arrives before the pager has built its tabs
        waitFor("the course detail", () -> "安全生产基础".equals(((TextView) activity.findViewById(R.id.et_url)).getText().toString()));
        controller.start().resume().visible();
        // The chapter page's views appear in the activity once the pager builds that page.
        waitFor("the chapter tab", () -> activity.findViewById(R.id.course_totaltime) != null);
        // The served total time of C100, shown in minutes.
        assertEquals("30分钟", ((TextView) activity.findViewById(R.id.course_totaltime)).getText().toString());
        ImageView favourite = (ImageView) activity.findViewById(R.id.course_favorite);
        assertEquals(R.drawable.player_like_ok_icon, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        ImageView love = (ImageView) activity.findViewById(R.id.course_love);
        assertEquals(R.drawable.player_like_ok, shadowOf(love.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favouriteTogglesAndLikeCountsOnce() throws Exception {
        open();
        // Waits for the served favourite count before clicking, so the click's change can be told
        // apart from the load.
        waitFor("the counts", () -> "2".equals(((TextView) activity.findViewById(R.id.course_favorite_count)).getText().toString()));
        ImageView favourite = (ImageView) activity.findViewById(R.id.course_favorite);
        TextView favourites = (TextView) activity.findViewById(R.id.course_favorite_count);
        favourite.performClick();
        // Each favourite click toggles: 2 becomes 3 with the set icon, then goes back to 2 with
        // the unset icon, and the server's favourites set follows.
        waitFor("the favourite", () -> "3".equals(favourites.getText().toString()));
        assertEquals(R.drawable.player_like_ok_icon, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        assertTrue(CourseEndpoints.favourites.contains("10001|C100"));
        favourite.performClick();
        waitFor("the favourite cancelled", () -> "2".equals(favourites.getText().toString()));
        assertEquals(R.drawable.player_like_none_icon, shadowOf(favourite.getDrawable()).getCreatedFromResId());

        ImageView love = (ImageView) activity.findViewById(R.id.course_love);
        TextView loves = (TextView) activity.findViewById(R.id.course_love_count);
        love.performClick();
        // The first like raises 3 to 4.
        waitFor("the like", () -> "4".equals(loves.getText().toString()));
        // Baseline for the second like, which must be refused on the screen without a request.
        int requests = server.requests.size();
        love.performClick();
        // idle runs the work the click posted, such as the toast.
        shadowOf(getMainLooper()).idle();
        assertEquals("您已经点赞这个课程！", ShadowToast.getTextOfLatestToast());
        // Waits 200 ms so that any request sent by the second click has time to reach the server
        // before the count is compared.
        Thread.sleep(200);
        assertEquals(requests, server.requests.size());
        assertEquals("4", loves.getText().toString());
    }
}
