/*
 * Covers the class screens, all with a pull-to-refresh list whose adapter position 0 is the
 * header. YcpxClassActivity loads the student's classes, reloads them on pull-down, and opens
 * YcpxClassDetailActivity with the tapped class. The detail screen takes either a serialized
 * YcpxClassEntity or only a class id and name. With only an id, it fills its header from the
 * server reply and keeps the name it was given when the reply has no usable item. Its tiles open
 * the course list or a web notice page. YcpxCourseActivity lists a class's courses and opens the
 * configured course page.
 */
package com.solbemex.ycpx;

import static com.solbemex.ycpx.YcpxTestSupport.await;
import static com.solbemex.ycpx.YcpxTestSupport.awaitRequests;
import static com.solbemex.ycpx.YcpxTestSupport.pullDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.StubServer;

/** The class list, the class detail and its function tiles, and the course list of a class. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class YcpxClassTest {

    /**
     * Set per test by YcpxTestSupport.setUp; its request log lets tests wait until a reply to a
     * new request has been handled.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Signs in student 10001, whose classes and courses the expected texts below describe.
        server = YcpxTestSupport.setUp("10001");
    }

    private static ListView listOf(Activity activity) {
        // The pull-to-refresh view wraps the real ListView, which has the platform list id.
        return (ListView) activity.findViewById(R.id.pull_refresh_list).findViewById(android.R.id.list);
    }

    /** The text of one view of the list's row at position (the pull header is row 0). */
    private static String rowText(ListView list, int position, int id) {
        // With a null convertView, getView builds a fresh row, so any position can be read without
        // laying out the list.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static YcpxClassEntity classB1() {
        // The entity carries the name, major and dates that the detail header shows without asking
        // the server.
        YcpxClassEntity entity = new YcpxClassEntity("B1", "2024年安全生产培训班");
        entity.zymc = "安全管理";
        entity.startdate = "2024-03-01";
        entity.enddate = "2024-06-30";
        return entity;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void classListShowsTheStudentsClassesAndOpensOne() throws Exception {
        YcpxClassActivity activity = Robolectric.buildActivity(YcpxClassActivity.class).setup().get();
        ListView list = listOf(activity);
        // A count of 3 means the header plus the student's two classes.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("2024年安全生产培训班", rowText(list, 1, R.id.training_item_name));
        assertEquals("综合管理", rowText(list, 2, R.id.training_item_type));
        // The date column joins the start and end dates with " - ".
        assertEquals("2024-07-01 - 2024-07-15", rowText(list, 2, R.id.training_item_date));

        int before = server.requests.size();
        pullDown(activity.findViewById(R.id.pull_refresh_list));
        // Pull-down sends exactly one new request; the count stays 3 afterwards, so the reply
        // replaces the rows instead of adding to them.
        awaitRequests(server, before + 1);
        assertEquals(3, list.getAdapter().getCount());

        // Position 2 is the second class, B2, because the header takes position 0.
        shadowOf(list).performItemClick(2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(YcpxClassDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("班级信息", next.getStringExtra("title"));
        assertEquals("B2", ((YcpxClassEntity) next.getSerializableExtra("class")).classid);
    }

    @Test
    public void classDetailShowsTheClassAndRunsItsTiles() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxClassDetailActivity.class)
                .putExtra("title", "班级信息").putExtra("class", classB1());
        YcpxClassDetailActivity activity = start(YcpxClassDetailActivity.class, intent);
        assertEquals("2024年安全生产培训班", ((TextView) activity.findViewById(R.id.training_item_name)).getText().toString());
        assertEquals("2024-03-01 - 2024-06-30", ((TextView) activity.findViewById(R.id.training_item_date)).getText().toString());
        ListView list = listOf(activity);
        // Tile rows also start at position 1 after the header.
        assertEquals("培训课程", rowText(list, 1, R.id.training_function_name));

        shadowOf(list).performItemClick(1);
        Intent courses = shadowOf(activity).getNextStartedActivity();
        assertEquals(YcpxCourseActivity.class.getName(), courses.getComponent().getClassName());
        assertEquals("培训课程", courses.getStringExtra("title"));
        assertEquals("B1", ((YcpxClassEntity) courses.getSerializableExtra("class")).classid);

        shadowOf(list).performItemClick(2);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("班级公告", page.getStringExtra("title"));
        // The notice URL is built from the entity's classid and classname.
        assertEquals("https://portal.example/web/appmodule/class/notice.html?classid=B1&classname=2024年安全生产培训班",
                page.getStringExtra("url"));
    }

    @Test
    public void classDetailByIdAsksTheServerForTheHeader() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxClassDetailActivity.class)
                .putExtra("classid", "B2").putExtra("name", "培训班");
        YcpxClassDetailActivity activity = start(YcpxClassDetailActivity.class, intent);
        TextView name = activity.findViewById(R.id.training_item_name);
        // The header text changes only once the reply is parsed, so the test waits for the
        // server's class name.
        await(() -> name.getText().toString().equals("新员工入职培训班"));
        assertEquals("综合管理", ((TextView) activity.findViewById(R.id.training_item_type)).getText().toString());
    }

    @Test
    public void classDetailKeepsThePlaceholderWhenTheReplyHasNoItems() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxClassDetailActivity.class)
                .putExtra("classid", "B9").putExtra("name", "培训班");
        int before = server.requests.size();
        YcpxClassDetailActivity activity = start(YcpxClassDetailActivity.class, intent);
        // Waiting for the request to complete shows that the empty reply has been handled before
        // the placeholder is checked.
        awaitRequests(server, before + 1);
        assertEquals("培训班", ((TextView) activity.findViewById(R.id.training_item_name)).getText().toString());
        // With no dates known, the date line is just the separator with empty start and end.
        assertEquals(" - ", ((TextView) activity.findViewById(R.id.training_item_date)).getText().toString());
    }

    @Test
    public void classDetailSkipsAReplyEntryWithoutAClassId() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxClassDetailActivity.class)
                .putExtra("title", "班级信息").putExtra("class", classB1());
        YcpxClassDetailActivity activity = start(YcpxClassDetailActivity.class, intent);
        // The reply is fed in directly: an item without classid is skipped, so both the header and
        // the class used by the tiles stay B1.
        activity.parse_result_data(0, "{\"items\":[{\"classname\":\"无编号\"}]}");
        assertEquals("2024年安全生产培训班", ((TextView) activity.findViewById(R.id.training_item_name)).getText().toString());
        shadowOf(listOf(activity)).performItemClick(1);
        Intent courses = shadowOf(activity).getNextStartedActivity();
        assertEquals("B1", ((YcpxClassEntity) courses.getSerializableExtra("class")).classid);
    }

    @Test
    public void courseListShowsTheClassesCoursesAndOpensTheConfiguredPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxCourseActivity.class)
                .putExtra("title", "培训课程").putExtra("class", classB1());
        YcpxCourseActivity activity = start(YcpxCourseActivity.class, intent);
        ListView list = listOf(activity);
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("安全生产基础", rowText(list, 1, R.id.learning_item_title));
        assertEquals("2024-02-20", rowText(list, 2, R.id.learning_item_ctime));

        int before = server.requests.size();
        pullDown(activity.findViewById(R.id.pull_refresh_list));
        awaitRequests(server, before + 1);
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(list).performItemClick(1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("课程详情", page.getStringExtra("title"));
        assertEquals("https://portal.example/web/appmodule/class/course.html?classid=B1&courseid=C100", page.getStringExtra("url"));
    }

    @Test
    public void courseListOfAnotherClassStaysEmpty() throws Exception {
        // Signing in again as student 10002 makes the server answer this class's course request
        // with no courses.
        server = YcpxTestSupport.setUp("10002");
        YcpxClassEntity other = new YcpxClassEntity("B2", "新员工入职培训班");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxCourseActivity.class).putExtra("class", other);
        int before = server.requests.size();
        YcpxCourseActivity activity = start(YcpxCourseActivity.class, intent);
        awaitRequests(server, before + 1);
        assertEquals(1, listOf(activity).getAdapter().getCount());
        // One row is left, the header, and it has no item behind it.
        assertNull(listOf(activity).getAdapter().getItem(0));
    }
}
