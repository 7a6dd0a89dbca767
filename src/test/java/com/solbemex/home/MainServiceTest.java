/*
 * Covers the background token sync. MainService, given the sync command, refreshes both tokens
 * when the gateway token is near expiry, keeps them when the server refuses, and sends nothing for
 * a fresh token. A non-zero period arms an AlarmManager alarm whose receiver restarts the service.
 * A restart with no intent does nothing, and MainActivity's start launches the services in a fixed
 * order. Whether a sync went out is judged by comparing the stub server's sync request count
 * before and after.
 */
package com.solbemex.home;

import static com.solbemex.login.SignInFixture.STUID;
import static com.solbemex.login.SignInFixture.requests;
import static com.solbemex.login.SignInFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.alvilix.service.LearningService;
import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.solbemex.login.SignInFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Background token sync: MainService, the alarm through MainReceiver, and MainActivity.onStart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MainServiceTest {

    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        // The fixture is configured before the application instance is used by any test.
        SignInFixture.configure();
        app = BaseApplication.getInstance();
    }

    /**
     * execute asks for a sync now and period is in milliseconds; home start sends one with execute
     * false to arm the sync without running it.
     */
    private static Intent command(Context context, boolean execute, int period) {
        return new Intent(context, MainService.class).putExtra("command", MainService.COMMAND_SYNC_SERVER)
                .putExtra("execute", execute).putExtra("period", period);
    }

    /** Gateway token valid for one more hour only: within the 4 h margin, so due for a sync. */
    private void makeStale(LoginEntity user) {
        // Expiry is in epoch seconds, so now divided by 1000 plus 3600 is one hour ahead; the
        // token string itself is kept.
        app.setGatewayToken(user.uaa_token, System.currentTimeMillis() / 1000 + 3600);
    }

    @Test
    public void staleGatewayTokenIsSyncedAndTheNewTokensStored() throws Exception {
        LoginEntity user = SignInFixture.signIn(STUID);
        String appToken = user.token;
        String gatewayToken = user.uaa_token;
        makeStale(user);
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(MainService.class, command(app, true, 0)).create().startCommand(0, 1);
        // A changed gateway token string marks the moment the new tokens were stored.
        waitFor(() -> !gatewayToken.equals(app.getLoginEntity().uaa_token));

        assertNotEquals(appToken, app.getLoginEntity().token);
        // The refreshed gateway token is valid beyond the 4 hour margin.
        assertTrue(app.getLoginEntity().checkUaaToken(4 * 3600 * 1000L));
        // A period of 0 leaves no alarm scheduled.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void syncRefusedByTheServerKeepsTheOldTokens() throws Exception {
        LoginEntity user = SignInFixture.signIn(STUID);
        // The stub refuses a sync for this app token.
        user.token = "revoked";
        makeStale(user);
        String gatewayToken = user.uaa_token;
        long before = requests("sync");
        MainService service = Robolectric.buildService(MainService.class, command(app, true, 0)).create().startCommand(0, 1).get();
        // Waits both for the request to reach the server and for the service's request to finish,
        // so the checks see the state after the reply was handled.
        waitFor(() -> requests("sync") > before && !service.syncRequest.isRequesting());
        assertEquals("revoked", app.getLoginEntity().token);
        assertEquals(gatewayToken, app.getLoginEntity().uaa_token);
    }

    @Test
    public void freshTokenIsNotSyncedAndThePeriodArmsTheAlarmThatStartsTheServiceAgain() throws Exception {
        SignInFixture.signIn(STUID);
        long before = requests("sync");
        Robolectric.buildService(MainService.class, command(app, true, 60000)).create().startCommand(0, 1);
        // A fresh token sends no sync, checked right after the start.
        assertEquals(before, requests("sync"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The alarm's PendingIntent targets MainReceiver.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainReceiver.class.getName(), fired.getComponent().getClassName());

        // Calling the receiver by hand stands in for the alarm firing.
        new MainReceiver().onReceive(app, fired);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), again.getComponent().getClassName());
        // The receiver carries the command, execute flag and period forward into the restarted
        // service.
        assertEquals(MainService.COMMAND_SYNC_SERVER, again.getIntExtra("command", -1));
        assertTrue(again.getBooleanExtra("execute", false));
        assertEquals(60000, again.getIntExtra("period", 0));
    }

    @Test
    public void stickyRestartWithoutAnIntentSyncsNothing() throws Exception {
        makeStale(SignInFixture.signIn(STUID));
        long before = requests("sync");
        // A null intent is what a sticky restart delivers; start id 2 follows the first start.
        Robolectric.buildService(MainService.class).create().get().onStartCommand(null, 0, 2);
        assertEquals(before, requests("sync"));
    }

    @Test
    public void homeArmsTheSyncStartsTheMessageServiceAndSyncsAStaleToken() throws Exception {
        makeStale(SignInFixture.signIn(STUID));
        Robolectric.buildActivity(MainActivity.class).setup();

        // The first start arms the sync without running it, the second starts LearningService, and
        // the third runs the sync now because the token is stale.
        Intent arm = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), arm.getComponent().getClassName());
        assertFalse(arm.getBooleanExtra("execute", true));
        Intent messages = shadowOf(app).getNextStartedService();
        assertEquals(LearningService.class.getName(), messages.getComponent().getClassName());
        assertEquals(LearningService.NOTIFY_START_ID_REQUEST, messages.getIntExtra("command", -1));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("execute", false));
        // Period 0 means this start arms no further alarm.
        assertEquals(0, sync.getIntExtra("period", -1));
    }
}
