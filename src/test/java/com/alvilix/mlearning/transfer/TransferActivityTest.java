/*
 * Drives offline course downloads end to end under Robolectric. TransferService owns a
 * TransferManager whose HttpTask threads fetch files from StubServer, TransferDao stores tasks and
 * per-file items, and TransferActivity binds to the service to list tasks. Tests either open the
 * activity with COMMAND_NEWTASK extras or seed the DAO with a half-done item before starting the
 * service, then idle until the task reaches a status. They compare the bytes on disk with
 * TransferEndpoints.content, check the Range value logged for each request, and check the
 * activity's list counts.
 */
package com.alvilix.mlearning.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.StubServer;
import backend.TransferEndpoints;

/** Offline course downloads from the resource server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {
    private Application app;
    private ServiceController<TransferService> serviceController;

    @Before
    public void setUp() {
        StubServer.start();
        // The request log is cleared in each setUp, so requests.get(0) is this test's first
        // download.
        TransferEndpoints.requests.clear();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    /** Creates the service (its manager loads transfer.db) and lets bindService hand out its binder. */
    private TransferService.TransferBinder startService() {
        serviceController = Robolectric.buildService(TransferService.class).create();
        TransferService service = serviceController.get();
        // Registering the binder for the component lets the activity's bindService connect to this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class), service.onBind(null));
        // The binder is returned directly so tests can query tasks without binding themselves.
        return service.binder;
    }

    /**
     * Polls with real sleeps because downloads run on other threads, and returns after 30 seconds
     * even if not done, leaving the assertions to fail. The final idle delivers messages posted by
     * the last step.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TransferActivity open(String id, int type) {
        Intent intent = new Intent(app, TransferActivity.class)
                .putExtra("command", TransferActivity.COMMAND_NEWTASK)
                .putExtra("id", id).putExtra("name", "课程" + id).putExtra("type", type);
        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        // One more idle so the service connection callback runs before assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static TransferTask task(TransferService.TransferBinder binder, String id) {
        // a fresh String, as ids arrive from extras or the page
        return binder.findTask(new String(id));
    }

    @Test
    public void downloadsTheQueuedCourseShowsItCompletedAndClearsIt() throws Exception {
        final TransferService.TransferBinder binder = startService();
        TransferActivity activity = open("42", 1);

        // Before any progress, the queued course is the single row and the running tab reads
        // 执行(1).
        assertEquals(1, activity.listView.getAdapter().getCount());
        assertEquals("执行(1)", ((TextView) activity.findViewById(R.id.txt_downing)).getText().toString());
        assertEquals("完成(0)", ((TextView) activity.findViewById(R.id.txt_down)).getText().toString());
        idleUntil(() -> task(binder, "42").status == TransferTask.TASKSTATUS_COMPLETED);

        assertEquals(TransferTask.TASKSTATUS_COMPLETED, task(binder, "42").status);
        assertEquals(100, task(binder, "42").percent);
        // Id 42 is zero-padded to 000042 in both the local path and the requested URL path.
        File file = new File(app.getCacheDir(), "download/000042/1/sd/video.mp4");
        assertArrayEquals(TransferEndpoints.content("000042", "video.mp4"), Files.readAllBytes(file.toPath()));
        // A fresh download sends no Range, so the logged line ends with an empty value after the
        // space.
        assertEquals("/000/000042/1/sd/video.mp4 ", TransferEndpoints.requests.get(0));
        // the progress messages (what 100) reached the course's row
        View row = activity.findViewById(R.id.offline).findViewWithTag("42");
        assertEquals("100%", ((TextView) row.findViewById(R.id.course_percent)).getText().toString());

        // Switching to the completed tab swaps in TransferItemCompletedAdapter, which holds the
        // finished course.
        activity.findViewById(R.id.imgview_down).performClick();
        assertTrue(activity.listView.getAdapter() instanceof TransferItemCompletedAdapter);
        assertEquals(1, activity.listView.getAdapter().getCount());

        // Clearing removes the completed task from the list, the binder and the database.
        activity.findViewById(R.id.offlines_btnclear).performClick();
        assertEquals(0, activity.listView.getAdapter().getCount());
        assertTrue(binder.queryTask(TransferService.QUERYTYPE_ALL).isEmpty());
        assertNull(new TransferDao(app).query_task());
    }

    @Test
    public void anInterruptedDownloadResumesWhereItStopped() throws Exception {
        // the state a download leaves when the app is stopped half way: task, item with done bytes, half a file
        byte[] full = TransferEndpoints.content("000007", "video.mp4");
        // For example, a 1000-byte file gives half = 500, used both as the bytes already in the
        // file and as the saved progress.
        int half = full.length / 2;
        File file = new File(app.getCacheDir(), "download/000007/1/sd/video.mp4");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(full, 0, half);
        }
        TransferDao dao = new TransferDao(app);
        dao.insert_task(new TransferTask("7", "课程7", 1, TransferTask.TASKSTATUS_WAIT));
        // The item is seeded with half as its done count and full.length as the total.
        dao.insert_info(new TransferItem("7", 0, "https://res.example/000/000007/1/sd/video.mp4", file.getPath(), 0, half, full.length));

        // Only the service is started: the waiting task in the database is picked up with no
        // activity open.
        final TransferService.TransferBinder binder = startService();
        idleUntil(() -> task(binder, "7").status == TransferTask.TASKSTATUS_COMPLETED);

        assertEquals(TransferTask.TASKSTATUS_COMPLETED, task(binder, "7").status);
        // The resume asks for an open-ended range, bytes=half-, starting at the saved offset.
        assertEquals("/000/000007/1/sd/video.mp4 bytes=" + half + "-", TransferEndpoints.requests.get(0));
        // Appending after the existing half reproduces the original bytes exactly.
        assertArrayEquals(full, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aResumeAnsweredInFullRewritesTheFileFromItsStart() throws Exception {
        // the package's download folder serves whole files, whatever Range asks
        byte[] full = Files.readAllBytes(StubServer.data("download/ycyh/mlearning.apk").toPath());
        File file = new File(app.getCacheDir(), "download/000008/1/sd/video.mp4");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(full, 0, full.length / 2);
        }
        TransferDao dao = new TransferDao(app);
        dao.insert_task(new TransferTask("8", "课程8", 1, TransferTask.TASKSTATUS_WAIT));
        dao.insert_info(new TransferItem("8", 0, "https://config.example/download/ycyh/mlearning.apk", file.getPath(), 0, full.length / 2, full.length));

        final TransferService.TransferBinder binder = startService();
        idleUntil(() -> task(binder, "8").status == TransferTask.TASKSTATUS_COMPLETED);

        // The file must equal the whole download, not half followed by the full file. A complete
        // reply to a Range request has to be written from offset 0.
        assertArrayEquals(full, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void leavingTheScreenBeforeTheServiceConnectsReleasesTheBind() {
        // Only create runs, so the service never connects, and destroy must still unbind the
        // activity's serviceConnection.
        ActivityController<TransferActivity> screen = Robolectric.buildActivity(TransferActivity.class, new Intent(app, TransferActivity.class)).create();
        screen.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(screen.get().serviceConnection));
    }

    @Test
    public void leavingTheScreenMidDownloadEndsQuietlyAndTheNextStartResumes() throws Exception {
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from download threads, so a crash during shutdown fails the
        // test instead of only being printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            startService();
            TransferManager manager = serviceController.get().manager;
            Intent intent = new Intent(app, TransferActivity.class).putExtra("command", TransferActivity.COMMAND_NEWTASK)
                    .putExtra("id", "99").putExtra("name", "课程99").putExtra("type", 1);
            ActivityController<TransferActivity> screen = Robolectric.buildActivity(TransferActivity.class, intent).setup();
            final TransferDao dao = new TransferDao(app);
            // Waits until some bytes of item 0 are saved, so the shutdown happens mid-download.
            idleUntil(() -> dao.find_info("99", 0) != null && dao.find_info("99", 0).done > 0);
            // The clone takes the running threads now, before shutdown can change the array.
            TransferManager.HttpTask[] running = manager.threads.clone();

            screen.pause().stop().destroy();
            serviceController.destroy();
            for (TransferManager.HttpTask thread : running) {
                if (thread != null) {
                    // Joining each worker lets its last progress write finish before the saved
                    // done count is read.
                    thread.join(30000);
                }
            }
            assertTrue(crashes.toString(), crashes.isEmpty());
            long saved = dao.find_info("99", 0).done;
            byte[] full = TransferEndpoints.content("000099", "video.mp4");
            // Stopped before the end, so the saved count is below the file length.
            assertTrue(saved < full.length);

            // A new service instance reads the saved state and resumes from it.
            final TransferService.TransferBinder binder = startService();
            idleUntil(() -> task(binder, "99").status == TransferTask.TASKSTATUS_COMPLETED);
            // Uses contains rather than get(0) because the log also holds the first run's
            // requests. The resume must start exactly at the saved count.
            assertTrue(TransferEndpoints.requests.contains("/000/000099/1/sd/video.mp4 bytes=" + saved + "-"));
            assertArrayEquals(full, Files.readAllBytes(new File(app.getCacheDir(), "download/000099/1/sd/video.mp4").toPath()));
        } finally {
            // Restores the global handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void aMissingFileFailsAfterItsRetries() throws Exception {
        final TransferService.TransferBinder binder = startService();
        TransferActivity activity = open("404", 4);
        // The file for course 404 is missing on the server, so the task ends in TASKSTATUS_STOP
        // rather than completing.
        idleUntil(() -> task(binder, "404").status == TransferTask.TASKSTATUS_STOP);

        assertEquals(TransferTask.TASKSTATUS_STOP, task(binder, "404").status);
        // Calling start() again reaches the server's request log. Exactly six requests hit the
        // 000404 path before the task stopped.
        long tries = StubServer.start().requests.stream().filter(r -> r.contains("000404")).count();
        assertEquals(6, tries);
        assertTrue(binder.queryTask(TransferService.QUERYTYPE_COMPLETED).isEmpty());
        // No bytes of the missing file are kept on disk.
        assertFalse(new File(app.getCacheDir(), "download/000404/1/sd/file.jpg").length() > 0);
        // The stopped task remains listed on the screen.
        assertEquals(1, activity.listView.getAdapter().getCount());
    }
}
