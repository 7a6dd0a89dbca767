/*
 * Drives MainActivity under Robolectric with a signed-in user that setUp installs on the
 * application before each test builds a fresh activity. The tests cover the tab bar and ViewPager
 * built from the home template, and the tab icons fetched by the image loader. They also cover the
 * back-key exit dialog, the push-token binding and pending-message opening at start, and the exit
 * when the template holds too many pages. Work that finishes later is awaited by sleeping and
 * idling the main looper in a loop, because its results are posted back to that looper.
 */
package com.solbemex.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alvilix.mlearning.R;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.common.PushMessageEntity;
import com.solbemex.login.LoginEntity;
import com.solbemex.login.SignInFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.AuthEndpoints;
import backend.StubServer;

/** The home tabs built from the served template. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MainActivityTabsTest {

    private BaseApplication app;
    /**
     * The application's template JSON, held by reference; moreThanFivePagesLeaveTheApp edits it in
     * place before the activity reads it.
     */
    private JSONObject templates;

    @Before
    public void setUp() throws Exception {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // Runs before jsonTemplates is read, so the field picks up the templates as configure
        // leaves them on the application.
        SignInFixture.configure();
        templates = app.jsonTemplates;
        LoginEntity login = new LoginEntity();
        login.stuid = "S1001";
        login.token = "apptoken";
        // The key home_new is the same one moreThanFivePagesLeaveTheApp pads, which is why the
        // page list read by the activity follows that template.
        login.xthome = "home_new";
        login.xthomedebug = "debug_new";
        login.setLogin(true);
        app.setLoginEntity(login);
        // Static token that startBindsThePushTokenAndOpensThePendingMessage expects to find stored
        // under PUSH_TOKEN and recorded by the stub server.
        BaseApplication.pushToken = "push-token-1";
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden here.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tabsComeFromTheTemplateAndSwitchOnTap() {
        // setup() takes the activity through create, start and resume, so the tabs are already
        // built when it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("首页", ((TextView) activity.findViewById(R.id.id_maintab_text_1)).getText().toString());
        assertEquals("我的", ((TextView) activity.findViewById(R.id.id_maintab_text_3)).getText().toString());
        assertTrue(shown(activity, R.id.id_maintab_3));
        // The served template has three pages, so the third tab slot shows while slots four and
        // five stay hidden.
        assertTrue(!shown(activity, R.id.id_maintab_4) && !shown(activity, R.id.id_maintab_5));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.id_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Each tab has a normal and a selected image view; the current tab shows only its selected
        // one.
        assertTrue(shown(activity, R.id.id_maintab_btn_1_selected) && !shown(activity, R.id.id_maintab_btn_1));

        activity.findViewById(R.id.id_maintab_2).performClick();
        // Idles the main looper so work posted by the click is applied before the current page is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // After the switch, tab two shows its selected image and tab one goes back to its normal
        // image.
        assertTrue(shown(activity, R.id.id_maintab_btn_2_selected) && shown(activity, R.id.id_maintab_btn_1));
    }

    /**
     * Native graphics mode makes getPixel return drawn colours, so the two states can be told
     * apart by pixel value.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabImagesAreServedWithTheSelectedStateInAnotherColour() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView normal = (ImageView) activity.findViewById(R.id.id_maintab_btn_2);
        ImageView selected = (ImageView) activity.findViewById(R.id.id_maintab_btn_2_selected);
        // Polls at most 1200 times at 25 ms, about 30 seconds, idling the main looper each pass so
        // loader results posted to it get applied.
        for (int i = 0; i < 1200 && !(loaded(normal) && loaded(selected)); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // Opaque ARGB values; the normal and selected images must differ at their centre pixel.
        assertEquals(0xFF9E9E9E, centre(normal));
        assertEquals(0xFF1E88E5, centre(selected));
    }

    private static int centre(ImageView view) {
        // The cast relies on loaded() having confirmed a BitmapDrawable first.
        Bitmap picture = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Integer division picks the middle pixel, for example (24, 24) in a 48 by 48 image or
        // (24, 24) in a 49 by 49 one.
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /** Whether the loader has shown a picture, not its stub or error image. */
    private static boolean loaded(ImageView view) {
        // Until the loader delivers, the view may hold no drawable or one that is not a bitmap.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        // Stub and error images are created from resources, so their resource id separates them
        // from downloaded pictures, which match neither id.
        int from = shadowOf(view.getDrawable()).getCreatedFromResId();
        return from != R.drawable.image_loader_stub && from != R.drawable.image_loader_error;
    }

    @Test
    public void backAsksBeforeLeavingTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returning true means the key was consumed; the activity asks through a dialog instead of
        // finishing at once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定要退出移动学习系统？", shadowOf(dialog).getMessage().toString());
        // Pressing the positive button, then idling, lets the dismissal run and finish the
        // activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startBindsThePushTokenAndOpensThePendingMessage() throws Exception {
        // Started before the activity so the push-bind request has somewhere to go.
        StubServer server = StubServer.start();
        PushMessageEntity message = new PushMessageEntity();
        message.urltitle = "通知";
        message.url = "https://portal.example/web/appmodule/msg.html";
        message.param = "{\"mid\":3}";
        // The pending message sits on the application, where the activity reads it when it starts.
        app.setUserMessage(message);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the newest start first: the pending page (onResume), then the notification settings (onCreate)
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(message.url, page.getStringExtra("url"));
        assertEquals("{\"mid\":3}", page.getStringExtra("param"));
        // Opening the message clears it from the application, so a later start does not open it
        // again.
        assertEquals(null, app.getUserMessage());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Waits about 30 seconds at most for the bind reply to store the token in the State
        // preferences.
        SharedPreferences state = app.getSharedPreferences("State", 0);
        for (int i = 0; i < 1200 && !"push-token-1".equals(state.getString("PUSH_TOKEN", null)); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("push-token-1", state.getString("PUSH_TOKEN", null));
        // The stub records bound tokens by the app's device id.
        assertEquals("push-token-1", AuthEndpoints.pushTokens.get(app.getDeviceId_2()));

        // the token is bound once: the next start sends nothing
        int binds = count(server, "/app/push/bind");
        // A second start with the same token already stored; the short sleep and idle give any
        // request time to show up before counting again.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(binds, count(server, "/app/push/bind"));
    }

    /**
     * Counts recorded requests whose text contains the path, so a longer path that contains it
     * would also be counted.
     */
    private static int count(StubServer server, String path) {
        int n = 0;
        for (String request : server.requests) {
            n += request.contains(path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void moreThanFivePagesLeaveTheApp() throws Exception {
        // Pads home_new by copying its first page until there are six pages, one more than the
        // five tab slots.
        JSONArray pages = templates.getJSONObject("default").getJSONObject("home_new").getJSONArray("pages");
        while (pages.length() <= 5) {
            // The toString round trip makes each added page a separate copy of the first one.
            pages.put(new JSONObject(pages.getJSONObject(0).toString()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
