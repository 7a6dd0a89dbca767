/*
 * Robolectric tests drive the web page screen end to end: each test builds a BaseWebViewActivity
 * from an intent, takes the BaseWebViewFragment out of its container and reaches the JS bridge and
 * the WebChromeClient through the WebView's shadow. setUp puts a configuration and a signed-in
 * login entity on the application before any screen is built, because the screens and the bridge
 * read both. Results travel back the way the app sees them: an intent started by the screen is
 * taken from the shadow and its result is fed back with receiveResult. What reaches the page is
 * read from the last JavaScript the WebView evaluated. Dialogs appear only after the main looper
 * idles, so the helpers idle it before and after each click.
 */
package com.solbemex.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.mlearning.R;
import com.alvilix.utility.CropActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.solbemex.login.LoginActivity;
import com.solbemex.login.LoginEntity;
import com.pelrinex.livescenes.scenes.LiveStreamerSceneActivity;
import com.solbemex.ycpx.YcpxBarcodeActivity;
import com.solbemex.ycpx.YcpxClassActivity;
import com.solbemex.ycpx.YcpxCourseDetailActivity;
import com.solbemex.ycpx.YcpxCourseEntity;
import com.solbemex.ycpx.YcpxSettingsActivity;
import com.solbemex.ycpx.YcpxLiveActivity;
import com.solbemex.ycpx.YcpxPhotoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.AuthEndpoints;
import backend.ConfigEndpoints;
import backend.StubServer;

/** Web pages, their chrome and the JS bridge, through BaseWebViewActivity and its fragment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class WebPageTest {

    /**
     * Start URL for most tests. Relative paths opened through the bridge are expected to come out
     * under the same scheme and host, e.g. "/web/appmodule/detail.html" becomes that host followed
     * by the path.
     */
    private static final String PAGE = "https://portal.example/web/appmodule/home/index.html";

    /**
     * Cast once in setUp and shared by the tests for preferences, the login entity, the device id
     * and permission grants on the shadow.
     */
    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        // The configuration must be on the application and in BaseConstant before any activity is
        // built. The bridge's getParameter("ability") and the fixed version numbers asserted later
        // come from this state.
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        JSONObject config = ConfigEndpoints.content().getJSONObject("config");
        app.setConfiguration(config);
        BaseConstant.Initialize(config);
        // A signed-in user. stuid is substituted into live URLs and checked after unbind, and
        // uaa_token is what getGatewayToken returns.
        LoginEntity login = new LoginEntity();
        login.stuid = "S1001";
        login.token = "apptoken";
        login.uaa_token = "gateway-token";
        login.setLogin(true);
        app.setLoginEntity(login);
        // Location is granted by default so pages load at once. Tests that need the location
        // question deny it again first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * title may be null. In one test that keeps the screen from setting a title while the URL
     * still loads.
     */
    private static Intent page(String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Returns null while the screen still waits on the location question, since the fragment is
     * only added after that question is answered.
     */
    private static BaseWebViewFragment fragmentOf(AppCompatActivity activity) {
        return (BaseWebViewFragment) activity.getSupportFragmentManager().findFragmentById(com.alvilix.common.R.id.id_fragment_container);
    }

    private static BaseWebViewBridge bridgeOf(BaseWebViewFragment fragment) {
        // The bridge is the object registered with addJavascriptInterface under the fragment's JS
        // object name. The cast fails if anything else is registered there.
        return (BaseWebViewBridge) shadowOf(fragment.webView).getJavascriptInterface(BaseWebViewFragment.JS_OBJECT_NAME);
    }

    /** The last handler call that reached the page, as "name:data". */
    private static String lastHandlerCall(BridgeWebView webView) throws Exception {
        // Throws if the page has had no JavaScript evaluated yet, so a call that never reached the
        // page fails here.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertNotNull(js);
        // The JSON message lies between the first '(' and the last ')'. lastIndexOf keeps
        // parentheses inside the data from cutting it short. With no ')' at all, substring throws.
        JSONObject message = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // Example: a message with handlerName "onPageClose" and data "saved" gives
        // "onPageClose:saved". An empty data field gives "onFetchPhoto:".
        return message.getString("handlerName") + ":" + message.getString("data");
    }

    private static AlertDialog latestDialog() {
        // Dialogs are shown through posted work, so the looper must idle before the latest dialog
        // exists.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling after the click runs whatever the button's listener posted, such as a permission
        // request or a fragment commit.
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // ---- the web page screen ----

    @Test
    public void pageScreenLoadsTheUrlWithTitleBarAndRefreshes() {
        Intent intent = page("通知", PAGE);
        // The referer extra must come back as a Referer header on the load.
        intent.putExtra("referer", "https://app.example");
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, intent).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        ShadowWebView web = shadowOf(fragment.webView);
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertEquals("https://app.example", web.getLastAdditionalHttpHeaders().get("Referer"));

        View bar = activity.getSupportActionBar().getCustomView();
        assertEquals("通知", ((TextView) bar.findViewById(com.alvilix.common.R.id.common_title_name)).getText().toString());
        // The custom title bar's refresh button reloads the WebView once.
        bar.findViewById(R.id.common_title_refresh).performClick();
        assertEquals(1, web.getReloadInvocations());

        // back goes through the page's history before it closes the screen
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        // landscape shows the page full screen
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        // Only the FLAG_FULLSCREEN bit is tested. Other window flags may be set alongside it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void contentPageWithoutTitleHidesTheBarAndNoBackStyleKeepsTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseWebViewActivity.class);
        // A content extra is loaded as data with a base URL, so loadUrl is never called even
        // though a url extra is present.
        intent.putExtra("content", "<p>公告</p>");
        intent.putExtra("url", PAGE);
        intent.putExtra("style", BaseWebViewActivity.PAGE_STYLE_DISABLE_BACK);
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, intent).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        assertEquals("<p>公告</p>", shadowOf(fragment.webView).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(fragment.webView).getLastLoadedUrl());
        // No title extra means the action bar is hidden.
        assertFalse(activity.getSupportActionBar().isShowing());

        // In the disable-back style, back is consumed and the activity is not finished.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageParamIsPostedAndHandedToThePage() {
        Intent intent = page(null, PAGE);
        // With a param extra, the WebView shows PAGE as its URL without any loadUrl call. The same
        // text comes back to the page through getPageParam.
        intent.putExtra("param", "{\"id\":7}");
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, intent).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        assertNull(shadowOf(fragment.webView).getLastLoadedUrl());
        assertEquals(PAGE, fragment.webView.getUrl());
        assertEquals("{\"id\":7}", bridgeOf(fragment).getPageParam());
    }

    @Test
    public void pageAsksForLocationFirstAndLoadsWhateverTheAnswer() {
        // Withdraw the default grant so the screen asks about location before adding its fragment.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("考勤", PAGE)).setup().get();
        assertNull(fragmentOf(activity));
        // The positive button only leads to the runtime request. Which answer comes back does not
        // decide whether the page loads.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The denial is fed back by hand, since Robolectric does not answer permission requests
        // itself.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(fragmentOf(activity).webView).getLastLoadedUrl());

        // declined once, the next page loads without asking
        assertNotNull(fragmentOf(Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get()));
    }

    // ---- the bridge ----

    @Test
    public void bridgeKeepsPreferencesVariablesAndAnswersTheGetters() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewBridge bridge = bridgeOf(fragmentOf(activity));
        // Preferences persist in the shared preferences file named "html5", unlike setVariable
        // values, which are only checked through getVariable.
        bridge.savePreferences("theme", "dark");
        assertEquals("dark", bridge.loadPreferences("theme"));
        assertEquals("dark", app.getSharedPreferences("html5", 0).getString("theme", null));
        bridge.setVariable("step", "2");
        assertEquals("2", bridge.getVariable("step"));
        // The ability list comes from the configuration loaded in setUp.
        assertEquals("baidumap,polyv,smartcropper", bridge.getParameter("ability"));
        assertEquals("gateway-token", bridge.getGatewayToken());
        assertEquals(app.getDeviceId_2(), bridge.getDeviceId());
        assertEquals(PAGE, bridge.getPageUrl());
        // The app and interface versions are fixed values, so these asserts change whenever they
        // are bumped.
        assertEquals("3.3.2190", bridge.getAppVersion());
        assertEquals(28, bridge.getInterfaceVersion());
    }

    @Test
    public void openPageResolvesTheUrlAndTheClosedPageResultReachesThePage() throws Exception {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        // A relative path is resolved against the page's host. The new screen gets the current
        // page as referer and the param unchanged.
        bridgeOf(fragment).openPage("/web/appmodule/detail.html", "详情", "{\"k\":1}", 0);
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://portal.example/web/appmodule/detail.html", started.getStringExtra("url"));
        assertEquals(PAGE, started.getStringExtra("referer"));
        assertEquals("{\"k\":1}", started.getStringExtra("param"));

        // the opened page closes itself with a result
        BaseWebViewActivity opened = Robolectric.buildActivity(BaseWebViewActivity.class, started).setup().get();
        bridgeOf(fragmentOf(opened)).closePage("saved");
        assertTrue(opened.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(opened).getResultCode());
        // Hand the finished page's result back to the opener. The opener forwards the text to its
        // page as an onPageClose handler call.
        shadow.receiveResult(started, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        assertEquals("onPageClose:saved", lastHandlerCall(fragment.webView));
    }

    @Test
    public void closePageOnAHomeTabIsIgnored() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The last argument marks the fragment as a home tab hosted in a plain activity. closePage
        // must leave that host running.
        BaseWebViewFragment fragment = BaseWebViewFragment.newInstance(PAGE, null, null, false, true);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        bridgeOf(fragment).closePage("x");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void redirectPageLoadsInTheSamePageWithTheNewParam() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        BaseWebViewBridge bridge = bridgeOf(fragment);
        // redirectPage reuses the same WebView: the resolved URL is loaded there, the param is
        // replaced, and no new activity starts.
        bridge.redirectPage("/web/appmodule/next.html", "p2", 0);
        assertEquals("https://portal.example/web/appmodule/next.html", shadowOf(fragment.webView).getLastLoadedUrl());
        assertEquals("p2", bridge.getPageParam());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unbindTellsTheServerThenSignsOut() throws Exception {
        // unbind talks to a local stub server over the network, so the server must be up and know
        // this device before the call.
        StubServer.start();
        AuthEndpoints.devices.put(app.getDeviceId_2(), "S1001");
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        bridgeOf(fragmentOf(activity)).unbind();
        // The call is asynchronous. Poll up to 1200 times at 25 ms (about 30 seconds), idling the
        // main looper so callbacks posted back from the network thread run.
        for (int i = 0; i < 1200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Success needs the server to drop the device, the login entity to be cleared (stuid
        // becomes empty) and the login screen to open as root.
        assertFalse(AuthEndpoints.devices.containsKey(app.getDeviceId_2()));
        assertEquals("", app.getLoginEntity().stuid);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isRoot", false));
    }

    @Test
    public void logoutSignsOutToTheLoginScreen() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        // logout ends the session and opens the login screen without any server round trip.
        bridgeOf(fragmentOf(activity)).logout();
        assertFalse(app.haveLogon());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataAndParametersAreEncryptedWithTheConfiguredKeys() throws Exception {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewBridge bridge = bridgeOf(fragmentOf(activity));
        // encryptData output must decrypt with the stub server's bridge key and IV, and
        // decryptData must read what the stub encrypts. Both sides use the same cipher settings.
        String sealed = bridge.encryptData("成绩");
        assertEquals("成绩", StubServer.decrypt(sealed, StubServer.JSBRIDGE_KEY, StubServer.JSBRIDGE_IV));
        assertEquals("签到", bridge.decryptData(StubServer.encrypt("签到", StubServer.JSBRIDGE_KEY, StubServer.JSBRIDGE_IV)));

        // In mode 1 the plaintext carries a prefix before "###", so only the tail after the
        // separator is compared.
        String param = bridge.encryptParameter("{\"a\":1}", 1);
        assertTrue(ServiceRequestHelper.decryptParam(param, 1).endsWith("###{\"a\":1}"));
        assertTrue(bridge.decryptParameter(param, 1).endsWith("###{\"a\":1}"));
        // a value made under the mode-2 timestamp is refused; one that does not decrypt gives null
        assertEquals("", bridge.decryptParameter(bridge.encryptParameter("x", 2), 2));
        // Input that cannot be decrypted gives null, unlike a mode-2 value, which gives an empty
        // string.
        assertNull(bridge.decryptParameter("not-a-cipher", 1));
    }

    @Test
    public void smartCropperTakesAPhotoAndHandsTheCropToThePage() throws Exception {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        BaseWebViewBridge bridge = bridgeOf(fragment);
        // The payload is passed to selectImage as a base64 data URI and written to a file before
        // cropping starts.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
        // An empty string means the image was accepted. The crop screen starts in mode 2, with the
        // decoded image saved at the "base" path.
        assertEquals("", bridge.control("SmartCropper", "selectImage", "data:image/png;base64," + png, null));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(2, crop.getIntExtra("mode", -1));
        assertTrue(new File(crop.getStringExtra("base")).isFile());

        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // Confirming the crop writes the "crop" file and sets RESULT_OK. The opener gets a null
        // result intent and reads the files itself.
        cropper.findViewById(R.id.crop_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        assertTrue(new File(crop.getStringExtra("crop")).length() > 0);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        // The page is told a photo is ready through onFetchPhoto with no data. It then pulls both
        // images as JPEG data URIs through the getters.
        assertEquals("onFetchPhoto:", lastHandlerCall(fragment.webView));
        assertTrue(bridge.control("SmartCropper", "getPhotoCorp", null, null).startsWith("data:image/jpeg;base64,"));
        assertTrue(bridge.control("SmartCropper", "getPhotoBase", null, null).startsWith("data:image/jpeg;base64,"));

        // After clearPhoto the crop getter returns an empty string.
        bridge.control("SmartCropper", "clearPhoto", null, null);
        assertEquals("", bridge.control("SmartCropper", "getPhotoCorp", null, null));
        // Text that is not base64 returns an error message instead of starting anything.
        assertEquals("decode base64 error", bridge.control("SmartCropper", "selectImage", "@@@", null));
        bridge.control("SmartCropper", "takePhoto", null, null);
        // takePhoto starts the crop screen in mode 1 rather than mode 2.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("mode", -1));
    }

    @Test
    public void barcodeScanResultReachesThePage() throws Exception {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        // The flag passed to openBarcodeScan comes out as the "custom" extra. The scan screen's
        // "result" extra is forwarded as onFetchQRCode.
        bridgeOf(fragment).openBarcodeScan(true);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(YcpxBarcodeActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("custom", false));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "QR-42"));
        assertEquals("onFetchQRCode:QR-42", lastHandlerCall(fragment.webView));
    }

    @Test
    public void openLiveAndUploadImageOpenTheirScreensWithThePageValues() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewBridge bridge = bridgeOf(fragmentOf(activity));
        // "{stuid}" in both URLs is replaced with the login entity's stuid, S1001. The second
        // argument is null, yet the title extra carries fixed default text.
        bridge.openLive("R9", null, "https://live.example/chat?u={stuid}", "https://live.example/room?u={stuid}");
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(YcpxLiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("在线直播", live.getStringExtra("title"));
        assertEquals("https://live.example/chat?u=S1001", live.getStringExtra("url_chat"));
        assertEquals("https://live.example/room?u=S1001", live.getStringExtra("url_web"));

        // Width, height, id and file name become extras, and each field of the JSON options
        // becomes an extra of its own, such as title and style.
        bridge.uploadImage("https://portal.example/upload", 200, 400, "photo1", "a.jpg",
                "{\"title\":\"证件照\",\"style\":2,\"url_preview\":\"https://portal.example/p.jpg\"}");
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(YcpxPhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("https://portal.example/upload", photo.getStringExtra("url_upload"));
        assertEquals(400, photo.getIntExtra("height", 0));
        assertEquals("photo1", photo.getStringExtra("id"));
        assertEquals("证件照", photo.getStringExtra("title"));
        assertEquals(2, photo.getIntExtra("style", 0));

        // The same photo screen is reachable through callFunction: the third argument supplies the
        // upload fields and the fourth the options, e.g. the tips text.
        bridge.callFunction("cpoc", "uploadImage", "{\"url_upload\":\"https://portal.example/u2\",\"width\":100}", "{\"tips\":\"正面\"}");
        photo = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/u2", photo.getStringExtra("url_upload"));
        assertEquals(100, photo.getIntExtra("width", 0));
        assertEquals("正面", photo.getStringExtra("tips"));
    }

    @Test
    public void bridgeOpensTheScreensThePageAsksFor() throws Exception {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewBridge bridge = bridgeOf(fragmentOf(activity));
        ShadowActivity shadow = shadowOf(activity);
        bridge.openSettings();
        assertEquals(YcpxSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // With the third argument null, the course entity still carries the lesson id and a fixed
        // default lesson name.
        bridge.openLesson("C1", "L2", null);
        Intent lesson = shadow.getNextStartedActivity();
        assertEquals(YcpxCourseDetailActivity.class.getName(), lesson.getComponent().getClassName());
        YcpxCourseEntity course = (YcpxCourseEntity) lesson.getSerializableExtra("course_entity");
        assertEquals("L2", course.lessonid);
        assertEquals("课程名称", course.lessonname);

        // The "live" group's LiveStreamer function hands its JSON param unchanged to the streaming
        // screen.
        bridge.callFunction("live", "LiveStreamer", "{\"rid\":1}", "{}");
        Intent live = shadow.getNextStartedActivity();
        assertEquals(LiveStreamerSceneActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("{\"rid\":1}", live.getStringExtra("param"));
    }

    @Test
    public void openModuleStartsTheNamedScreenOrSaysItIsNotInstalled() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewBridge bridge = bridgeOf(fragmentOf(activity));
        // A class that can be started opens with no toast.
        bridge.openModule("com.alvilix.mlearning.ycyh", YcpxClassActivity.class.getName());
        Intent module = shadowOf(activity).getNextStartedActivity();
        assertEquals(YcpxClassActivity.class.getName(), module.getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A module that cannot be found gives a not-installed toast.
        bridge.openModule("com.example.absent", "com.example.absent.MainActivity");
        assertEquals("没有安装", ShadowToast.getTextOfLatestToast());
        // Drain the started-activity queue, so the next assert sees only what the empty call
        // started.
        shadowOf(activity).getNextStartedActivity();
        // Empty package and class names start nothing.
        bridge.openModule("", "");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void locationRequestGoesThroughTheFragment() throws Exception {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The bridge asks through the fragment; the request shows up on the activity only after
        // the looper idles.
        bridgeOf(fragmentOf(activity)).callFunction("system", "requestPermission", "location", null);
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted location answer stores 1 under PERMISSION_POSITION in the "State" preferences.
        // The last test expects 0 after a denial.
        assertEquals(1, app.getSharedPreferences("State", 0).getInt("PERMISSION_POSITION", 0));
    }

    // ---- the chrome client ----

    /** Hears a confirmed dialog (Robolectric records a cancel on the result's shadow instead). */
    private static class Answer implements JsResult.ResultReceiver {
        String outcome;

        @Override
        public void onJsResultComplete(JsResult result) {
            // An alert confirms with no string set, so its outcome reads "confirm:null".
            outcome = "confirm:" + ((JsPromptResult) result).getStringResult();
        }
    }

    private WebChromeClient chrome(BaseWebViewFragment fragment) {
        // The client the fragment installed on its WebView, read back from the shadow.
        return shadowOf(fragment.webView).getWebChromeClient();
    }

    @Test
    public void alertConfirmAndPromptAnswerThePage() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        WebChromeClient chrome = chrome(fragment);

        Answer alert = new Answer();
        // A plain alert shows the page's text under a fixed default title.
        chrome.onJsAlert(fragment.webView, PAGE, "已保存", new JsPromptResult(alert));
        AlertDialog dialog = latestDialog();
        assertEquals("已保存", shadowOf(dialog).getMessage().toString());
        assertEquals("对话框", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("confirm:null", alert.outcome);

        JsPromptResult confirm = new JsPromptResult(new Answer());
        // A message with the marker prefix carries JSON that sets the dialog's title, message and
        // button labels.
        chrome.onJsConfirm(fragment.webView, PAGE, "###SCENIX###{\"title\":\"删除\",\"message\":\"确定删除？\",\"positive\":\"删\",\"negative\":\"留\"}",
                confirm);
        dialog = latestDialog();
        assertEquals("删除", shadowOf(dialog).getTitle().toString());
        assertEquals("留", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the result. That is visible only on the result's shadow, not
        // on the receiver.
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

        Answer prompt = new Answer();
        // A marked prompt takes its message and default value from the JSON. The editor is
        // prefilled with defaultvalue and the empty defaultValue argument is not used.
        chrome.onJsPrompt(fragment.webView, PAGE, "###SCENIX###{\"message\":\"姓名\",\"defaultvalue\":\"张三\"}", "", new JsPromptResult(prompt));
        dialog = latestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("张三", input.getText().toString());
        input.setText("李四");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("confirm:李四", prompt.outcome);

        // a plain prompt shows the page's question
        Answer plain = new Answer();
        // An unmarked prompt uses the message as-is and prefills the defaultValue argument. The
        // edited text is returned on confirm.
        chrome.onJsPrompt(fragment.webView, PAGE, "请输入姓名", "张三", new JsPromptResult(plain));
        dialog = latestDialog();
        assertEquals("请输入姓名", shadowOf(dialog).getMessage().toString());
        assertEquals("对话框", shadowOf(dialog).getTitle().toString());
        input = (EditText) shadowOf(dialog).getView();
        assertEquals("张三", input.getText().toString());
        input.setText("王五");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("confirm:王五", plain.outcome);
    }

    @Test
    public void fullScreenVideoMovesIntoTheContainerAndBack() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        View video = new View(activity);
        // Showing a custom view hides the WebView, puts the view into the video container and asks
        // for landscape.
        chrome(fragment).onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override public void onCustomViewHidden() { }
        });
        assertEquals(View.GONE, fragment.webView.getVisibility());
        assertEquals(View.VISIBLE, fragment.flVideoContainer.getVisibility());
        assertEquals(video, fragment.flVideoContainer.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Hiding the custom view empties the container and shows the WebView again.
        chrome(fragment).onHideCustomView();
        assertEquals(View.VISIBLE, fragment.webView.getVisibility());
        assertEquals(0, fragment.flVideoContainer.getChildCount());
    }

    /**
     * A minimal open-mode params object. createIntent returns null, so the client must build its
     * own intents from the accept type and capture flag.
     */
    private static WebChromeClient.FileChooserParams accept(final String type, final boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserReturnsTheChosenFileOrNothing() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        // Records each value handed to the page, so one entry per chooser session shows that each
        // callback is answered exactly once.
        final List<Uri[]> delivered = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override public void onReceiveValue(Uri[] value) { delivered.add(value); }
        };

        // an image input: the album, with the camera beside it
        assertTrue(chrome(fragment).onShowFileChooser(fragment.webView, callback, accept("image/*", false)));
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, delivered.size());
        assertEquals(picked, delivered.get(0)[0]);

        // a video input opens the video album; cancelling hands the page null
        chrome(fragment).onShowFileChooser(fragment.webView, callback, accept("video/*", false));
        shadowOf(getMainLooper()).idle();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        assertEquals("video/*", album.getType());
        shadowOf(activity).receiveResult(album, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, delivered.size());
        assertNull(delivered.get(1));

        // the camera answers OK with an empty intent: the photo it wrote to its output goes to the page
        chrome(fragment).onShowFileChooser(fragment.webView, callback, accept("image/*", true));
        shadowOf(getMainLooper()).idle();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, delivered.get(2));

        // the old-style chooser, cancelled, answers its own callback with nothing
        final List<Uri> legacy = new ArrayList<>();
        ((BaseWebChromeClient) chrome(fragment)).openFileChooser(legacy::add, "image/*", "camera");
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, legacy.size());
        assertNull(legacy.get(0));
    }

    /**
     * Records whether the client granted or denied a video capture request.
     */
    private static class Request extends PermissionRequest {
        String outcome;
        @Override public Uri getOrigin() { return Uri.parse("https://portal.example"); }
        @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { outcome = "grant"; }
        @Override public void deny() { outcome = "deny"; }
    }

    @Test
    public void cameraRequestGoesThroughTheRuntimePermissionThenTheDialog() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        BaseWebViewFragment fragment = fragmentOf(activity);
        Request first = new Request();
        // Without the CAMERA permission the client first makes a runtime request. A granted answer
        // grants the page's request with no dialog.
        chrome(fragment).onPermissionRequest(first);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant", first.outcome);

        // with the permission held, the user is asked in a dialog
        Request second = new Request();
        // With the permission already held, the user decides in a dialog, and the negative button
        // denies.
        chrome(fragment).onPermissionRequest(second);
        AlertDialog dialog = latestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("请求使用您的摄像头或麦克风，是否允许？"));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("deny", second.outcome);
    }

    /**
     * Records the origin, allow and retain flags in one string for comparison.
     */
    private static class Geo implements GeolocationPermissions.Callback {
        String outcome;
        @Override public void invoke(String origin, boolean allow, boolean retain) { outcome = origin + " " + allow + " " + retain; }
    }

    @Test
    public void locationPromptsPlainOrThroughTheRuntimePermission() {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, page("t", PAGE)).setup().get();
        Geo plain = new Geo();
        // On an ordinary page the prompt is a plain dialog. Allowing answers with retain false, so
        // the choice is not kept.
        chrome(fragmentOf(activity)).onGeolocationPermissionsShowPrompt("https://portal.example", plain);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://portal.example true false", plain.outcome);

        // a page on the geo list asks for the location permission first
        BaseWebViewActivity geoPage = Robolectric.buildActivity(BaseWebViewActivity.class,
                page("t", "https://geo.example/ctoms-h5/sign.html")).setup().get();
        BaseWebViewFragment fragment = fragmentOf(geoPage);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Geo runtime = new Geo();
        chrome(fragment).onGeolocationPermissionsShowPrompt("https://geo.example", runtime);
        AlertDialog asking = latestDialog();
        // a second frame asking while the question is open is refused, and not remembered
        Geo second = new Geo();
        // While one question is open, any other origin is answered false at once without
        // retaining, and no second dialog opens.
        chrome(fragment).onGeolocationPermissionsShowPrompt("https://frame.example", second);
        assertEquals("https://frame.example false false", second.outcome);
        click(asking, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(geoPage).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // A denied runtime answer refuses the page but retains the refusal, and
        // PERMISSION_POSITION is written as 0, overriding the default of 1 used in the read.
        geoPage.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("https://geo.example false true", runtime.outcome);
        assertEquals(0, app.getSharedPreferences("State", 0).getInt("PERMISSION_POSITION", 1));
    }
}
