/*
 * Drives the app's update check end to end under Robolectric against HTTP servers: StubServer
 * serves the usual update XML and package, and serve() starts a local server for an XML without a
 * version and for a very slow download. The check answers either by showing an AlertDialog or by
 * sending a message with what WHAT to the caller handler, which copies it into results;
 * awaitAnswer pumps the main looper until one of the two appears. ConfigEndpoints.version is set
 * per test (2191 leads to an offer, 2190 does not) and is reset after each test, together with
 * stopping the local server. The tests cover the offer at start, download and install, no offer
 * for the same version, a missing or incomplete XML, and cancelling a download with back.
 */
package com.alvilix.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.solbemex.home.WelcomeActivity;
import com.solbemex.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.ConfigEndpoints;
import backend.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Code the manager is given at init and must echo back; the tests compare results.get(0).what
     * with it.
     */
    private static final int WHAT = 7;
    private final List<Message> results = new ArrayList<Message>();
    /**
     * Bound to the main looper, so messages arrive only while a test idles that looper.
     */
    private final Handler caller = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain copies the message because the looper recycles the original once
            // handleMessage returns.
            results.add(Message.obtain(msg));
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared so a version set by one test does not reach the next; the local server exists
        // only if the test called serve(), and stop(0) does not wait for running exchanges.
        ConfigEndpoints.version = null;
        if (own != null) {
            own.stop(0);
        }
    }

    /**
     * Null unless serve() ran in this test.
     */
    private HttpServer own;

    /** A server of the test's own: update XMLs (noversion.xml without its version) and slow.apk, 1 KB each 100 ms. */
    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, read back to build base.
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + own.getAddress().getPort();
        own.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith(".xml")) {
                    // Any .xml path other than noversion.xml advertises version 9999, and every
                    // XML points its url at slow.apk on this same server.
                    byte[] xml = ("<update>" + (path.equals("/noversion.xml") ? "" : "<version>9999</version>")
                            + "<name>slow</name><url>" + base + "/slow.apk</url></update>").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, xml.length);
                    exchange.getResponseBody().write(xml);
                } else {
                    // Length 0 sends the body chunked with no declared size; 600 blocks of 1 KB
                    // with 100 ms pauses make about 600 KB over roughly 60 seconds, longer than
                    // any wait in these tests.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 600; i++) {
                        exchange.getResponseBody().write(new byte[1024]);
                        exchange.getResponseBody().flush();
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                // the app left
            }
            // Closed in both branches, also after a write failed because the client went away.
            exchange.close();
        });
        own.start();
        return base;
    }

    /** Runs the main looper until the caller is answered or a dialog shows. */
    private AlertDialog awaitAnswer() throws InterruptedException {
        // Sleeping 20 ms between idles gives the network threads time to post their answer; after
        // 15 s the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (!results.isEmpty() || dialog != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        fail("no answer from the update check");
        return null;
    }

    /** Starts a direct update check against the named XML of the stand-in's download folder. */
    private UpdateManager_Direct checkDirect(String xml) {
        UpdateManager_Direct manager = new UpdateManager_Direct();
        // Bare names resolve under the fixed download folder URL; full http URLs from serve() are
        // used as given.
        manager.init(activity, caller, WHAT, xml.startsWith("http") ? xml : "http://config.example/download/ycyh/" + xml);
        manager.checkUpdate();
        return manager;
    }

    @Test
    public void aNewerVersionIsOfferedAtStartWithItsDownloadPage() throws Exception {
        ConfigEndpoints.version = 2191;
        // Only building WelcomeActivity is needed: its update check at start is what shows the
        // dialog awaited next.
        Robolectric.buildActivity(WelcomeActivity.class).setup();

        AlertDialog dialog = awaitAnswer();

        assertNotNull(dialog);
        // The positive button opens the download page as an ACTION_VIEW intent with the https
        // index URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://config.example/download/ycyh/index.html", page.getDataString());
        // "later" goes on to the sign-in screen
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    // The XML is fetched over plain http here: under Robolectric the platform's legacy Apache classes
    // (android-all's SSLSocketFactory) do not fit the served HttpClient's https scheme.
    @Test
    public void directUpdateDownloadsThePackageAndInstallsItThroughTheFileProvider() throws Exception {
        ConfigEndpoints.version = 2191;
        UpdateManager_Direct manager = checkDirect("update.xml");
        AlertDialog notice = awaitAnswer();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // only the click: a full idle could reach the finish message, whose System.exit ends the test run
        shadowOf(Looper.getMainLooper()).runOneTask();

        // The package is written under the app's external files directory; the loop polls its
        // length until it reaches the served file's size or 15 s pass.
        File apk = new File(activity.getExternalFilesDir(null), "update/mlearning.apk");
        long size = StubServer.data("download/ycyh/mlearning.apk").length();
        long end = System.currentTimeMillis() + 15000;
        while (apk.length() < size && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(size, apk.length());
        // the finish message would install and then end the process (System.exit): install here instead
        Field progress = UpdateManager_Direct.class.getDeclaredField("progressHandler");
        progress.setAccessible(true);
        ((Handler) progress.get(manager)).removeMessages(UpdateManager_Direct.WHAT_DOWNLOAD_FINISH);
        manager.installApk();

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The install intent must carry the package-archive MIME type, a content URI whose path
        // matches the file's update/mlearning.apk location, and the read-permission grant flag.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.mydomain.fileprovider/update/mlearning.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void directUpdateOfTheInstalledVersionIsNotOffered() throws Exception {
        ConfigEndpoints.version = 2190;
        checkDirect("update.xml");
        // Same version as installed: no dialog, only the WHAT message to the caller.
        assertNull(awaitAnswer());
        assertEquals(WHAT, results.get(0).what);
    }

    @Test
    public void directUpdateWithoutItsXmlTellsTheCaller() throws Exception {
        // missing.xml is not served, so the check fails to fetch it and must still answer the
        // caller, without a dialog.
        checkDirect("missing.xml");
        AlertDialog dialog = awaitAnswer();

        assertNull(dialog);
        assertEquals(WHAT, results.get(0).what);
    }

    @Test
    public void directUpdateXmlWithoutAVersionTellsTheCaller() throws Exception {
        checkDirect(serve() + "/noversion.xml");
        assertNull(awaitAnswer());
        assertEquals(WHAT, results.get(0).what);
    }

    @Test
    public void backDuringTheDirectDownloadStopsIt() throws Exception {
        // slow.xml advertises 9999, so the offer appears; its positive button starts the download
        // and the next idle shows the progress dialog, which is then the latest one.
        checkDirect(serve() + "/slow.xml");
        awaitAnswer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        progress.onBackPressed();

        // 30 s is well short of the roughly 60 s the slow download takes, so an answer in time can
        // only come from the cancel.
        long end = System.currentTimeMillis() + 30000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(progress.isShowing());
        assertFalse("the download went on", results.isEmpty());
        assertEquals(WHAT, results.get(0).what);
    }
}
