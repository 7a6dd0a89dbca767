/*
 * Runs LearningService with its MessageManager and NotifyManager against the server set up by
 * SignInFixture. It checks what each poll stores, notifies and broadcasts, and that each signed-in
 * user gets their own data. Both managers are reached through the service's binder. Every wait
 * also requires httpRequest.isRequesting() to be false, so no request is still in flight when the
 * assertions run. Polls are triggered by advancing main-looper time with idleFor, and request
 * counts per path come from requests(...). setUp configures the fixture before signing in STUID.
 */
package com.alvilix.service;

import static android.os.Looper.getMainLooper;
import static com.solbemex.login.SignInFixture.STUID;
import static com.solbemex.login.SignInFixture.requests;
import static com.solbemex.login.SignInFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.SignInFixture;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Fetching system messages and announcements: LearningService with its two managers against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class LearningServiceTest {

    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        // The fixture is configured before signIn, because signing in depends on it.
        SignInFixture.configure();
        app = BaseApplication.getInstance();
        SignInFixture.signIn(STUID);
    }

    private long broadcasts(String action) {
        // Counts every broadcast the application has sent with that action. A count that stays at
        // 1 therefore proves that later polls sent none.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void messagesAreFetchedStoredNotifiedAndBroadcastOnce() throws Exception {
        ServiceController<LearningService> controller = Robolectric.buildService(LearningService.class,
                new Intent().putExtra("command", LearningService.NOTIFY_START_ID_REQUEST)).create().startCommand(0, 1);
        MessageManager messages = controller.get().binder.getMessageManager();
        // 25 is the number of messages the server holds for this user.
        waitFor(() -> messages.getMessageCount(-1) == 25 && !messages.httpRequest.isRequesting());

        // Messages are kept in a per-user database named message_<stuid>.db.
        assertTrue(app.getDatabasePath("message_" + STUID + ".db").exists());
        assertEquals(25, messages.getMessageCount(0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each stored message produces one notification.
        assertEquals(25, shadowOf(notifications).size());
        assertEquals(1, broadcasts(MessageManager.MESSAGE_BROADCAST));
        // A page of size 20 out of 25 stored messages returns 20 rows, newest first, so the top
        // row has mid 25.
        List<MessageEntity> newest = messages.query(-1, 20, 1);
        assertEquals(20, newest.size());
        assertEquals(25, newest.get(0).mid);
        assertEquals("第25条系统消息：课程上新。", newest.get(0).content);

        // no new items: the next poll stores, notifies and broadcasts nothing more
        long before = requests("message/query");
        // A second start with startId 2 triggers another poll. The wait is on the request count
        // growing, not on stored data, because nothing new should be stored.
        controller.startCommand(0, 2);
        waitFor(() -> requests("message/query") > before && !messages.httpRequest.isRequesting());
        assertEquals(25, messages.getMessageCount(-1));
        assertEquals(25, shadowOf(notifications).size());
        assertEquals(1, broadcasts(MessageManager.MESSAGE_BROADCAST));
    }

    @Test
    public void announcementsPollAtTheServersIntervalAndAreStoredForTheUsersCompany() throws Exception {
        // Building the service with create alone, without a start command, is enough to start both
        // managers polling.
        LearningService service = Robolectric.buildService(LearningService.class).create().get();
        NotifyManager notify = service.binder.getNotifyManager();
        waitFor(() -> notify.notifyEnabled && !notify.httpRequest.isRequesting());
        // The interval of 60000 ms is taken from the server's answer.
        assertEquals(60000, notify.pollInterval);
        // Nothing is stored yet; the first announcement fetch only happens after main-looper time
        // is advanced.
        assertEquals(0, notify.getNotifyCount(-1));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> notify.getNotifyCount(-1) == 3 && !notify.httpRequest.isRequesting());
        List<NotifyEntity> stored = notify.query(-1, 20, 1);
        assertEquals(3, stored.get(0).nid);
        assertEquals("广州分公司业务考试通知", stored.get(0).title);
        // Three announcements stored from one poll produce a single broadcast.
        assertEquals(1, broadcasts(NotifyManager.NOTIFY_BROADCAST));

        // the next poll, one interval later, finds nothing newer
        long before = requests("notify/query");
        // Advancing 60 seconds equals one pollInterval, so exactly one more poll is due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> requests("notify/query") > before && !notify.httpRequest.isRequesting());
        assertEquals(3, notify.getNotifyCount(0));
        assertEquals(1, broadcasts(NotifyManager.NOTIFY_BROADCAST));
    }

    @Test
    public void startingAgainWhileRunningKeepsOnePollAnInterval() throws Exception {
        LearningService service = Robolectric.buildService(LearningService.class).create().get();
        MessageManager messages = service.binder.getMessageManager();
        NotifyManager notify = service.binder.getNotifyManager();
        waitFor(() -> messages.getMessageCount(-1) == 25 && notify.notifyEnabled
                && !messages.httpRequest.isRequesting() && !notify.httpRequest.isRequesting());
        // Thirty seconds into an interval, start is called again on both managers while they are
        // already running.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        messages.start();
        notify.start();
        waitFor(() -> !messages.httpRequest.isRequesting() && !notify.httpRequest.isRequesting());
        long asked = requests("message/query");
        long polled = requests("notify/query");

        // one interval on: each manager asks once, at the interval after the second start
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        waitFor(() -> !messages.httpRequest.isRequesting() && !notify.httpRequest.isRequesting());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> requests("message/query") > asked && requests("notify/query") > polled
                && !messages.httpRequest.isRequesting() && !notify.httpRequest.isRequesting());
        assertEquals(asked + 1, requests("message/query"));
        assertEquals(polled + 1, requests("notify/query"));
    }

    @Test
    public void theNextUserOnTheDeviceGetsTheirOwnMessagesAndCompanysAnnouncements() throws Exception {
        ServiceController<LearningService> controller = Robolectric.buildService(LearningService.class,
                new Intent().putExtra("command", LearningService.NOTIFY_START_ID_REQUEST)).create().startCommand(0, 1);
        MessageManager messages = controller.get().binder.getMessageManager();
        NotifyManager notify = controller.get().binder.getNotifyManager();
        waitFor(() -> messages.getMessageCount(-1) == 25 && !messages.httpRequest.isRequesting());

        // A signs out, B (another company) signs in and the home screen asks the service again
        app.logout();
        SignInFixture.signIn("10002");
        controller.startCommand(0, 2);
        // A count of 1 shows that the new user's messages go into a separate database, not into
        // the 25 stored for the first user.
        waitFor(() -> messages.getMessageCount(-1) == 1 && !messages.httpRequest.isRequesting());
        // The second user's only message has mid 26.
        assertEquals(26, messages.query(-1, 20, 1).get(0).mid);
        assertTrue(app.getDatabasePath("message_10002.db").exists());

        waitFor(() -> notify.notifyEnabled && !notify.httpRequest.isRequesting());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> notify.getNotifyCount(-1) == 3 && !notify.httpRequest.isRequesting());
        List<NotifyEntity> stored = notify.query(-1, 20, 1);
        // The newest stored announcement, nid 4, belongs to the second user's company and not to
        // the first user's.
        assertEquals(4, stored.get(0).nid);
        assertEquals("深圳分公司业务考试通知", stored.get(0).title);
    }
}
