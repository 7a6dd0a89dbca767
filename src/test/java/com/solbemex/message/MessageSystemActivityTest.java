/*
 * Tests the system message list against messages fetched by a real LearningService. The test signs
 * in, creates the service directly and waits for its MessageManager to hold 25 messages with no
 * request pending. It then registers the service's binder with the shadow application, so the
 * screen's bind reaches that same instance. The list shows 20 rows newest first and adds the 5
 * older ones on update_notify_list(1) without moving the scroll position. A tap marks a message
 * read and opens MessageSystemDetailActivity, and destroying the screen must unbind the service.
 */
package com.solbemex.message;

import static com.solbemex.login.SignInFixture.STUID;
import static com.solbemex.login.SignInFixture.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.alvilix.service.LearningService;
import com.alvilix.service.MessageEntity;
import com.alvilix.service.MessageManager;
import com.solbemex.common.BaseApplication;
import com.solbemex.login.SignInFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The message list (MessageSystemActivity): newest first, pages of 20 both ways, a tap reads and opens a message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MessageSystemActivityTest {

    @Test
    public void listPagesNewestFirstAndATapMarksReadAndOpensTheMessage() throws Exception {
        SignInFixture.configure();
        SignInFixture.signIn(STUID);
        BaseApplication app = BaseApplication.getInstance();
        // Only onCreate runs; the test reads the binder field directly and does not bind to the
        // service itself.
        LearningService service = Robolectric.buildService(LearningService.class).create().get();
        MessageManager messages = service.binder.getMessageManager();
        // Waiting for the count and for isRequesting to be false keeps the screen from starting
        // while the fetch is still in flight.
        waitFor(() -> messages.getMessageCount(-1) == 25 && !messages.httpRequest.isRequesting());
        Intent bind = new Intent("com.alvilix.service.LEARNINGSERVICE").setPackage(app.getPackageName());
        // The shadow answers a bindService whose intent equals this one with this component and
        // binder, so the screen gets the service created above instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, LearningService.class), service.onBind(bind));

        ActivityController<MessageSystemActivity> screen = Robolectric.buildActivity(MessageSystemActivity.class,
                new Intent(app, MessageSystemActivity.class).putExtra("from", "test")).setup();
        MessageSystemActivity activity = screen.get();
        MessageSystemFragment fragment = (MessageSystemFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.alvilix.common.R.id.id_fragment_container);
        // The adapter is set only after the service connection arrives, so the looper is run until
        // it exists.
        waitFor(() -> list(activity).getAdapter() != null);
        assertEquals(20, rows(activity));
        // Row 0 goes through message(), which skips the header, and mid 25 is the newest of the 25
        // messages.
        assertEquals(25, message(activity, 0).mid);

        // With 20 rows, selecting 15 brings the last rows into view before the next page is asked
        // for.
        list(activity).setSelection(15);         // scrolled down to the last rows
        shadowOf(getMainLooper()).idle();
        int shown = list(activity).getFirstVisiblePosition();
        fragment.update_notify_list(1);          // the last row came into view: the next 20 older ones
        shadowOf(getMainLooper()).idle();
        // The first visible position is unchanged, so appending older rows does not jump the list
        // back to the top.
        assertEquals(shown, list(activity).getFirstVisiblePosition());
        assertEquals(25, rows(activity));
        // Row 24 holds mid 1: all 25 messages, mids 25 down to 1, are now shown in descending
        // order.
        assertEquals(1, message(activity, 24).mid);
        fragment.update_notify_list(1);          // at the oldest end nothing more comes
        fragment.update_notify_list(0);          // pulled down: nothing newer yet
        assertEquals(25, rows(activity));

        ListView list = list(activity);
        // Position 1, because adapter position 0 is the pull header; this is mid 25.
        list.performItemClick(null, 1, 0);       // row 1: the first message under the pull header
        // getMessageCount(0) reads 24 after the tap, one lower because mid 25 was marked read.
        assertEquals(24, messages.getMessageCount(0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageSystemDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("第25条系统消息：课程上新。", opened.getStringExtra("content"));
        // A second set_isread on mid 25 leaves the count at 24, so marking is not counted twice.
        messages.set_isread(25);                 // marking an already read message changes nothing
        assertEquals(24, messages.getMessageCount(0));

        // The detail screen is built from the intent the list started, so its title and content
        // come from that intent's extras.
        MessageSystemDetailActivity detail = Robolectric.buildActivity(MessageSystemDetailActivity.class, opened).setup().get();
        assertEquals("系统消息", ((TextView) detail.findViewById(R.id.message_title)).getText().toString());
        assertEquals("第25条系统消息：课程上新。", ((TextView) detail.findViewById(R.id.message_content)).getText().toString());

        screen.destroy();                        // closing the list lets go of the service
        // No connection remains bound once the list is destroyed.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    private static ListView list(MessageSystemActivity activity) {
        // The ListView uses the platform's android.R.id.list id, not an app resource.
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Message rows, without the pull header row. */
    private static int rows(MessageSystemActivity activity) {
        // The header view counts as an adapter item, so it is subtracted to count only messages.
        return list(activity).getAdapter().getCount() - list(activity).getHeaderViewsCount();
    }

    private static MessageEntity message(MessageSystemActivity activity, int row) {
        // Shifting by the header count makes row 0 the first message, not the header.
        return (MessageEntity) list(activity).getAdapter().getItem(row + list(activity).getHeaderViewsCount());
    }
}
