/*
 * Robolectric tests of ActivityStartRequest, which hands out an ActivityResultFragmentManager for
 * a host activity; that manager starts an intent and passes the outcome to an
 * ActivityResultListener. Each test starts an intent through startFor, feeds a result back with
 * ShadowActivity.receiveResult, and idles the main looper so delivery runs. The heard list records
 * the order of onSuccess and onFailed calls, and last keeps the latest Result so request code and
 * data can be checked.
 */
package cn.gartarel.lib_activityresult;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import cn.gartarel.lib_activityresult.bean.Result;
import cn.gartarel.lib_activityresult.listener.ActivityResultListener;
import cn.gartarel.lib_activityresult.manager.ActivityResultFragmentManager;
import cn.gartarel.lib_activityresult.manager.ActivityStartRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartRequestTest {

    /**
     * JUnit builds a new test instance per test method, so heard starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();
    private Result last;

    private final ActivityResultListener listener = new ActivityResultListener() {
        @Override public void onSuccess(Result result) { heard.add("ok"); last = result; }
        @Override public void onFailed(Result result) { heard.add("failed"); last = result; }
    };

    /**
     * Builds and starts the request, then idles the main looper so posted fragment work runs
     * before the started intent is read. It returns that intent so the test can answer exactly it.
     */
    private Intent startFor(ActivityResultFragmentManager manager, ShadowActivity shadow, String action, int requestCode) {
        manager.setIntent(new Intent(action))
                .setRequestCode(requestCode).setListener(listener).startIntent();
        shadowOf(getMainLooper()).idle();
        Intent started = shadow.getNextStartedActivity();
        assertNotNull(started);
        assertEquals(action, started.getAction());
        return started;
    }

    @Test
    public void supportHostStartsTheIntentAndDeliversEachResultOnce() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // typed AppCompatActivity, as the file chooser hands it: the support fragment manager's path
        Intent first = startFor(ActivityStartRequest.getInstance().get(activity), shadow, "pick.one", 77);
        // Finding the result fragment under ActivityStartRequest.TAG in the support manager shows
        // the support path was used for an AppCompatActivity.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ActivityStartRequest.TAG));
        Intent data = new Intent().putExtra("v", "a");
        shadow.receiveResult(first, Activity.RESULT_OK, data);
        shadowOf(getMainLooper()).idle();
        assertEquals("[ok]", heard.toString());
        assertEquals(77, last.getRequestCode());
        // assertSame checks that the listener receives the very Intent passed to receiveResult,
        // not a copy.
        assertSame(data, last.getData());

        // the fragment removed itself, so the same host can start again; a cancel reaches onFailed
        Intent second = startFor(ActivityStartRequest.getInstance().get(activity), shadow, "pick.two", 78);
        // A RESULT_CANCELED with null data is expected to reach onFailed, with getData() returning
        // null.
        shadow.receiveResult(second, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals("[ok, failed]", heard.toString());
        assertNull(last.getData());
    }

    @Test
    public void recreatedHostStartsThroughTheRestoredFragmentAndTheOldHostIsNotKept() {
        // The controller is kept so the same activity can be recreated while a request is still
        // open.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FragmentManager old = controller.get().getSupportFragmentManager();
        Intent first = startFor(ActivityStartRequest.getInstance().get(controller.get()), shadowOf(controller.get()), "pick.one", 7);

        // turned while the picker is open: the result fragment comes back with the new activity
        controller.recreate();
        // After recreate, the supportFragments map must no longer hold the destroyed activity's
        // FragmentManager, so the old host is not kept alive.
        assertFalse(ActivityStartRequest.getInstance().supportFragments.containsKey(old));
        AppCompatActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        Intent again = startFor(ActivityStartRequest.getInstance().get(activity), shadow, "pick.again", 8);
        // The first request's cancel is expected to reach no listener. heard ends as [ok] alone,
        // which comes from the second request with code 8.
        shadow.receiveResult(first, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        shadow.receiveResult(again, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertEquals("[ok]", heard.toString());
        assertEquals(8, last.getRequestCode());
    }

    @Test
    public void frameworkHostStartsTheIntentAndDeliversTheResult() {
        // A plain Activity has no support fragment manager, so this exercises the framework
        // fragment path.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        Intent started = startFor(ActivityStartRequest.getInstance().get(activity), shadow, "pick.three", 5);
        shadow.receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertEquals("[ok]", heard.toString());
        assertEquals(5, last.getRequestCode());
    }

    @Test
    public void finishingHostGetsAManagerThatStartsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host is finished before get. The returned manager is expected to start nothing, so
        // no started intent is recorded.
        activity.finish();
        ActivityStartRequest.getInstance().get(activity).setIntent(new Intent("x")).setListener(listener).startIntent();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
