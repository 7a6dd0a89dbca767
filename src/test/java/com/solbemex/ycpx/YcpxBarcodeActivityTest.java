/*
 * Exercises YcpxBarcodeActivity by handing decoded QR results straight to handleResult, without
 * the camera. With custom set, the scanner returns any text to its caller. Otherwise it matches
 * the code against configured functions. Login, auth, scan, training and identity codes open
 * BaseWebViewActivity with a title and URL, and tests fetch the login, auth and identity URLs from
 * StubServer to check that the server accepts the payload. Encrypted training sign-in and
 * questionnaire codes go to the server first, and a player code opens the course detail. An
 * unknown code shows a message that clears after two seconds while the scanner stays open.
 */
package com.solbemex.ycpx;

import static android.os.Looper.getMainLooper;
import static com.solbemex.ycpx.YcpxTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.ClassEndpoints;

/** The QR scanner's raw mode, each configured function and an invalid code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class YcpxBarcodeActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test signs in as 10001, and the stuid checks below expect that id. CAMERA is
        // granted so the permission is already held when the scanner activity is set up.
        YcpxTestSupport.setUp("10001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static YcpxBarcodeActivity scanner(boolean custom) {
        // custom true makes the scanner hand the text back unchanged; false makes it match the
        // text against the configured functions.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxBarcodeActivity.class).putExtra("custom", custom);
        return Robolectric.buildActivity(YcpxBarcodeActivity.class, intent).setup().get();
    }

    /** Hands the scanner a decoded code, as its camera view does. */
    private static YcpxBarcodeActivity scan(String text) {
        YcpxBarcodeActivity activity = scanner(false);
        // Raw bytes and result points are null because only the text and format are used here.
        activity.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return activity;
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.content_message)).getText().toString();
    }

    /** The page that the scanner opened, checked to be the web page screen. */
    private static Intent openedPage(Activity activity, String title) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Every web function opens the shared BaseWebViewActivity, so the functions are told apart
        // by the title extra.
        assertEquals(BaseWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(title, next.getStringExtra("title"));
        return next;
    }

    /** The scanner closed and handed the code back to its caller (the page's onFetchQRCode). */
    private static void assertReturned(Activity activity, String text) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The scanned text comes back in the "result" extra with RESULT_OK, and the scanner
        // finishes.
        assertEquals(text, shadow.getResultIntent().getStringExtra("result"));
    }

    /** What the server's page says when the app opens the URL. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Skips the 15 characters of the opening tag and cuts at the first closing paragraph
            // tag, so the result paragraph's closing tag must be the first one in the page.
            return html.substring(html.indexOf("<p id=\"result\">") + 15, html.indexOf("</p>"));
        }
    }

    @Test
    public void customScanReturnsTheRawText() {
        YcpxBarcodeActivity activity = scanner(true);
        // With custom set, even text that matches no function is returned as is.
        activity.handleResult(new Result("any text", null, null, BarcodeFormat.QR_CODE));
        assertReturned(activity, "any text");
    }

    @Test
    public void loginCodeOpensTheLoginPageWithThePayloadItAccepts() throws Exception {
        String code = "https://portal.example/qr/login?token=T5";
        YcpxBarcodeActivity activity = scan(code);
        String url = openedPage(activity, "用户扫码登录").getStringExtra("url");
        // The code already carries a query, so the scanner appends its payload as "&param=".
        assertTrue(url, url.startsWith(code + "&param="));
        assertReturned(activity, code);
        // The server page answers with the signed-in user, which shows it read the appended
        // payload.
        assertEquals("扫码登录成功：张三", fetch(url));
    }

    @Test
    public void authCodeOpensTheAuthPageWithThePayloadItAccepts() throws Exception {
        String code = "https://portal.example/qr/auth?id=A7";
        YcpxBarcodeActivity activity = scan(code);
        String url = openedPage(activity, "扫码授权").getStringExtra("url");
        assertReturned(activity, code);
        assertEquals("授权成功：张三", fetch(url));
    }

    @Test
    public void scanAndTrainingCodesOpenTheirPages() {
        String code = "https://portal.example/qr/scan?x=1";
        YcpxBarcodeActivity activity = scan(code);
        assertEquals(code, openedPage(activity, "扫码结果").getStringExtra("url"));
        assertReturned(activity, code);

        code = "https://training.example/jzpx/room?id=9";
        activity = scan(code);
        assertEquals(code, openedPage(activity, "集中培训").getStringExtra("url"));
        assertReturned(activity, code);
    }

    @Test
    public void identityCodeOpensTheCheckWithDeviceUserAndTime() throws Exception {
        String code = "https://portal.example/qr/sfrz?sid=S9";
        YcpxBarcodeActivity activity = scan(code);
        String url = openedPage(activity, "身份认证").getStringExtra("url");
        // The identity check URL carries the signed-in student id followed by a time parameter.
        assertTrue(url, url.contains("&stuid=10001&tm="));
        assertReturned(activity, code);
        assertEquals("身份认证成功：张三", fetch(url));
    }

    @Test
    public void oldTrainingSignInPostsTheDecryptedCodeAndShowsTheAnswer() throws Exception {
        // The p parameter holds the sign-in code encrypted with ServiceRequestHelper, and the
        // server decrypts it and records the sign-in in ClassEndpoints.signins.
        String code = "https://training.example/jzpxo?p=" + ServiceRequestHelper.encryptParam("QD2024001", 2, 0);
        YcpxBarcodeActivity activity = scan(code);
        // The reply arrives asynchronously, so the test waits until the success message is shown.
        await(() -> message(activity).startsWith("签到成功"));
        assertEquals("签到成功：2024年安全生产培训班 第一次集中培训", message(activity));
        assertEquals("10001", ClassEndpoints.signins.get(0).getString("stuid"));
        // The scanner stays open to show the answer and hands the code back only after about two
        // seconds of looper time.
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertReturned(activity, code);
    }

    @Test
    public void questionnaireCodeOpensTheReturnedPage() throws Exception {
        // For a questionnaire, the server's reply supplies the page URL, built from the decrypted
        // id and the student id.
        String code = "https://wenjuan.portal.example/dcwj?p=" + ServiceRequestHelper.encryptParam("WJ2024001", 2, 0);
        YcpxBarcodeActivity activity = scan(code);
        await(activity::isFinishing);
        // A null title is expected: the questionnaire page is opened without a title extra.
        Intent page = openedPage(activity, null);
        assertEquals("https://wenjuan.portal.example/SysRWDCWJ/wj/WJ2024001.html?stuid=10001", page.getStringExtra("url"));
        assertEquals("培训满意度调查", fetch(page.getStringExtra("url")));
        assertReturned(activity, code);
    }

    @Test
    public void playerCodeOpensTheCoursewareWithItsFormats() throws Exception {
        YcpxBarcodeActivity activity = scan("https://res.example/play?cid=W1");
        // Opening the player waits on a server reply for the courseware, so the test waits until
        // the scanner closes.
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(YcpxCourseDetailActivity.class.getName(), next.getComponent().getClassName());
        PlayerEntity entity = (PlayerEntity) next.getSerializableExtra("play_entity");
        assertEquals("W1", entity.courseid);
        // The course's formats arrive joined by commas in the profiles field of PlayerEntity.
        assertEquals("SD,HD,MP3", entity.profiles);
        assertEquals("第一讲 视频", entity.name);
    }

    @Test
    public void anUnknownCodeIsRefusedAndTheScannerResumes() {
        YcpxBarcodeActivity activity = scan("hello");
        assertEquals("无效二维码", message(activity));
        assertFalse(activity.isFinishing());
        // Nothing is returned or started for an unknown code; RESULT_CANCELED is the activity's
        // default result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds the error text is cleared and the scanner is ready for another code.
        assertEquals("", message(activity));
    }
}
