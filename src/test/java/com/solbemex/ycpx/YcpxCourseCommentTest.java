/*
 * Drives the course detail screen through its tab pages to check comment paging, posting and input
 * checks, and the related-course list. tab() builds the screen for course C100 and returns the
 * root view of the page with a given title. Replies arrive on other threads, so each test waits on
 * the list adapter's count before checking rows. A request count taken from the StubServer's log
 * before an action, compared after awaitRequests, shows whether that action sent anything.
 */
package com.solbemex.ycpx;

import static com.solbemex.ycpx.YcpxTestSupport.await;
import static com.solbemex.ycpx.YcpxTestSupport.awaitRequests;
import static com.solbemex.ycpx.YcpxTestSupport.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvilix.mlearning.R;
import com.solbemex.common.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.ClassEndpoints;
import backend.StubServer;

/** Course comments (list, page, submit) and related courses, as tabs of the course detail screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class YcpxCourseCommentTest {

    /**
     * Request log read by the tests; its size before an action is the baseline for showing that
     * nothing was sent.
     */
    private StubServer server;
    private ActivityController<YcpxCourseDetailActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the "10001" passed here is the stuid that the posted comment
        // must carry in aPostedCommentComesFirstAfterTheReload.
        server = YcpxTestSupport.setUp("10001");
    }

    @After
    public void tearDown() {
        // JUnit makes a new instance for each test, so controller is still null if the test failed
        // before tab() built the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The course passed as the "course_entity" extra; its lessonid C100 is the key under which
     * ClassEndpoints.comments keeps the posted comments.
     */
    private static YcpxCourseEntity courseC100() {
        YcpxCourseEntity entity = new YcpxCourseEntity();
        entity.classid = "B1";
        entity.lessonid = "C100";
        entity.lessonname = "安全生产基础";
        return entity;
    }

    /** Opens the course's detail screen and returns the view of its tab with the given title. */
    private View tab(String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxCourseDetailActivity.class)
                .putExtra("course_entity", courseC100());
        // setup() takes the activity through create, start, resume and visible before the pager is
        // searched.
        controller = Robolectric.buildActivity(YcpxCourseDetailActivity.class, intent).setup();
        ViewPager pager = controller.get().findViewById(R.id.id_viewpager);
        // Compares each page title with the wanted one, and the first match wins.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(pager.getAdapter().getPageTitle(i))) {
                // Returns the matching page fragment's root view, where the tests look up the list
                // and input widgets.
                return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
            }
        }
        // Reached only when no page has that title, so the test fails with the title in the
        // message.
        throw new AssertionError("no tab " + title);
    }

    /** A finger pushing the list up from its bottom edge past its end, then resting and lifting. */
    private static void scrollToEnd(View list) {
        // The touch starts 5 px above the bottom edge so it lands inside the list, and the -2000
        // moves it upward by far more than the list's height.
        drag(list, list.getHeight() - 5, -2000);
    }

    private static String commentText(ListView list, int position, int id) {
        // Passing null as the convert view makes the adapter inflate a fresh row, so any position
        // can be read even when it is not laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void commentsLoadByPagesOfTenAndStopAtAShortPage() throws Exception {
        View view = tab("讨论");
        ListView list = view.findViewById(android.R.id.list);
        // The first page of ten comments gives 11 rows, and position 0 is not a comment, which is
        // why the first comment is read at position 1.
        await(() -> list.getAdapter().getCount() == 11);
        assertEquals("推荐给同事了", commentText(list, 1, R.id.learn_comment));
        assertEquals("李四", commentText(list, 1, R.id.learn_comment_username));

        scrollToEnd(view.findViewById(R.id.pull_refresh_list));
        // The second page holds only 2 comments, taking the count from 11 to 13; a page shorter
        // than ten marks the end.
        await(() -> list.getAdapter().getCount() == 13);
        assertEquals("讲得很清楚", commentText(list, 12, R.id.learn_comment));

        // The baseline is taken after the second page so that only the last scroll is measured; an
        // unchanged count after awaitRequests means a short page stops further paging.
        int before = server.requests.size();
        scrollToEnd(view.findViewById(R.id.pull_refresh_list));
        awaitRequests(server, before);
        assertEquals(before, server.requests.size());
    }

    @Test
    public void aPostedCommentComesFirstAfterTheReload() throws Exception {
        View view = tab("讨论");
        ListView list = view.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == 11);
        EditText input = view.findViewById(R.id.discuess_input_content);
        // The text mixes a comma, a space and an exclamation mark with the words, to check how
        // posted content is cleaned.
        input.setText("好课, 受益匪浅!");
        view.findViewById(R.id.discuess_input_submit).performClick();

        // The count stays 11 because the list reloads from its first page. The new comment at
        // position 1 shows "好课, 受益匪浅!" stored as "好课 受益匪浅": the comma and exclamation mark are
        // gone and the space is kept.
        await(() -> list.getAdapter().getCount() == 11 && commentText(list, 1, R.id.learn_comment).equals("好课 受益匪浅"));
        assertEquals("张三", commentText(list, 1, R.id.learn_comment_username));
        // The input is emptied after a successful post.
        assertEquals("", input.getText().toString());
        assertEquals("评论发送成功！", ShadowToast.getTextOfLatestToast());
        // The server kept the comment under lesson C100 with the signed-in stuid.
        assertEquals("10001", ClassEndpoints.comments.get("C100").get(0).getString("stuid"));
    }

    @Test
    public void aCommentOfOnlySymbolsIsRefused() throws Exception {
        View view = tab("讨论");
        ListView list = view.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == 11);
        int before = server.requests.size();
        ((EditText) view.findViewById(R.id.discuess_input_content)).setText(" ?!, ");
        view.findViewById(R.id.discuess_input_submit).performClick();

        assertEquals("回复内容不可为空！", ShadowToast.getTextOfLatestToast());
        awaitRequests(server, before);
        assertEquals(before, server.requests.size());
        // Nothing was stored for any lesson.
        assertTrue(ClassEndpoints.comments.isEmpty());
    }

    @Test
    public void relatedCoursesOpenTheCourseDetailInPlaceOfTheirScreen() throws Exception {
        View view = tab("相关");
        ListView list = view.findViewById(R.id.learning_course_list);
        // Related courses fill their own list, and two are served for C100.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("消防安全", commentText(list, 0, R.id.learning_item_title));

        // Tapping the second related course (lessonid C200 in class B2) starts a new detail screen
        // for it.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(YcpxCourseDetailActivity.class.getName(), next.getComponent().getClassName());
        YcpxCourseEntity course = (YcpxCourseEntity) next.getSerializableExtra("course_entity");
        assertEquals("C200", course.lessonid);
        assertEquals("B2", course.classid);
        // The current detail screen finishes, so the new one takes its place instead of stacking
        // on top of it.
        assertTrue(controller.get().isFinishing());
    }
}
