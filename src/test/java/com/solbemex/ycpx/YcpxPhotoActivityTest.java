/*
 * Tests the photo screen opened with an id, a preview URL, an upload URL and a style. It checks
 * the screen's labels, the camera-or-album choice leading to the picker, the upload of the picked
 * file and the preview request on the next opening. open() builds the screen from extras, choose()
 * taps through the choice dialog to the picker launch, and picked() returns the picker's answer as
 * an activity result. Requests are matched by exact line from a count taken before the action, so
 * only what that action caused is checked.
 */
package com.solbemex.ycpx;

import static com.solbemex.ycpx.YcpxTestSupport.await;
import static com.solbemex.ycpx.YcpxTestSupport.awaitRequests;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.solbemex.common.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import backend.ClassEndpoints;
import backend.StubServer;

/** The photo screen's preview, the picker choice and the upload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class YcpxPhotoActivityTest {
    /**
     * Bytes written to the picked file and expected, byte for byte, in ClassEndpoints.photos after
     * the upload.
     */
    private static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};

    /**
     * Request log; its size before an action is where requested() starts looking.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = YcpxTestSupport.setUp("10001");
        // Camera and storage permissions are granted up front so that no permission request comes
        // before the picker launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The screen as the web page's uploadImage opens it. */
    private static YcpxPhotoActivity open(int style, String preview) {
        // Width 300 and height 400 become the picker's output size. Style 0 is the plain screen,
        // while FUNC_STYLE_NO_BACK and FUNC_STYLE_OLD_INTERFACE change the back button and the
        // preview request.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxPhotoActivity.class)
                .putExtra("id", "P1").putExtra("url_preview", preview).putExtra("url_upload", ClassEndpoints.PHOTO_BASE + "upload")
                .putExtra("style", style).putExtra("width", 300).putExtra("height", 400)
                .putExtra("title", "上传照片").putExtra("tips", "请上传近期免冠照片").putExtra("button_name", "选择照片");
        return Robolectric.buildActivity(YcpxPhotoActivity.class, intent).setup().get();
    }

    /** Taps the button, then the dialog's choice (0 拍照, 1 相册); returns the picker's launch. */
    private static ShadowActivity.IntentForResult choose(YcpxPhotoActivity activity, int choice) {
        // btn_fix opens a dialog whose list holds the two choices.
        activity.findViewById(R.id.btn_fix).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView names = dialog.findViewById(android.R.id.list);
        shadowOf(names).performItemClick(choice);
        // Picking a choice dismisses the dialog before the picker starts.
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult launch = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), launch.intent.getComponent().getClassName());
        // The picker is launched for a result under REQUEST_CODE_SELECT, and picked() answers that
        // launch.
        assertEquals(YcpxPhotoActivity.REQUEST_CODE_SELECT, launch.requestCode);
        return launch;
    }

    /** The picker's answer: the given pictures as ImageItems. */
    private static void picked(YcpxPhotoActivity activity, ShadowActivity.IntentForResult launch, String... paths) {
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        for (String path : paths) {
            ImageItem item = new ImageItem();
            item.path = path;
            items.add(item);
        }
        // With no paths, the answer carries an empty list, which is how
        // submitDoesNothingWithoutAPicture picks nothing.
        shadowOf(activity).receiveResult(launch.intent, ImagePicker.RESULT_CODE_ITEMS,
                new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
    }

    /** Whether the server got the request since the log held "from" entries. */
    private static boolean requested(StubServer server, int from, String request) {
        // Matches whole request lines such as "GET portal.example /photo/image/10001/P1.jpg"
        // exactly, looking only from index from onward.
        return server.requests.subList(from, server.requests.size()).contains(request);
    }

    @Test
    public void aPickedPhotoIsUploadedAndPreviewedNextTime() throws Exception {
        YcpxPhotoActivity activity = open(0, ClassEndpoints.PHOTO_BASE + "preview");
        assertEquals("上传照片", ((TextView) activity.findViewById(R.id.tv_des)).getText().toString());
        assertEquals("选择照片", ((TextView) activity.findViewById(R.id.btn_fix)).getText().toString());
        assertEquals("提交", ((TextView) activity.findViewById(R.id.btn_ok)).getText().toString());
        // The width and height extras were passed on to the shared ImagePicker.
        assertEquals(300, ImagePicker.getInstance().outPutX);
        assertEquals(400, ImagePicker.getInstance().outPutY);

        // Choice 0 launches the picker with TAKE set, and choice 1 launches it without TAKE.
        assertTrue(choose(activity, 0).intent.getBooleanExtra("TAKE", false));
        ShadowActivity.IntentForResult album = choose(activity, 1);
        assertFalse(album.intent.getBooleanExtra("TAKE", false));
        // The picked file is written to the app's cache directory and holds PICTURE.
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), PICTURE);
        picked(activity, album, photo.getPath());

        // Submitting uploads the file, and the screen finishes once the upload succeeds.
        activity.findViewById(R.id.btn_ok).performClick();
        await(activity::isFinishing);
        assertEquals("照片上传成功！", ShadowToast.getTextOfLatestToast());
        // Stored under the key of user 10001 and photo id P1.
        assertArrayEquals(PICTURE, ClassEndpoints.photos.get("10001|P1"));

        int before = server.requests.size();
        // Opened again with the same preview URL, the screen must now fetch the uploaded image's
        // path.
        open(0, ClassEndpoints.PHOTO_BASE + "preview");
        await(() -> requested(server, before, "GET portal.example /photo/image/10001/P1.jpg"));
    }

    @Test
    public void theChooseButtonScrollsIntoViewBelowATallPreview() {
        YcpxPhotoActivity activity = open(0, ClassEndpoints.PHOTO_BASE + "preview");
        View button = activity.findViewById(R.id.btn_fix);
        // The button sits two levels inside the ScrollView below the preview.
        ScrollView area = (ScrollView) button.getParent().getParent();
        area.fullScroll(View.FOCUS_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        assertTrue(button.getGlobalVisibleRect(shown));
        // After scrolling to the bottom, the button's visible rectangle is as tall as the button,
        // so it is fully shown.
        assertEquals(button.getHeight(), shown.height());
    }

    @Test
    public void theOldInterfaceShowsThePreviewUrlItself() throws Exception {
        // The photo already exists, so the old interface has an image to load.
        ClassEndpoints.photos.put("10001|P1", PICTURE);
        int before = server.requests.size();
        // In this style the screen loads the given image URL directly as its preview.
        open(YcpxPhotoActivity.FUNC_STYLE_OLD_INTERFACE, ClassEndpoints.PHOTO_BASE + "image/10001/P1.jpg");
        await(() -> requested(server, before, "GET portal.example /photo/image/10001/P1.jpg"));
        // No preview POST is sent in that style.
        assertFalse(requested(server, before, "POST portal.example /photo/preview"));
    }

    @Test
    public void submitDoesNothingWithoutAPicture() throws Exception {
        // Baseline taken before opening so that the preview POST sent while opening can be found.
        int opened = server.requests.size();
        YcpxPhotoActivity activity = open(YcpxPhotoActivity.FUNC_STYLE_NO_BACK, ClassEndpoints.PHOTO_BASE + "preview");
        await(() -> requested(server, opened, "POST portal.example /photo/preview"));
        // FUNC_STYLE_NO_BACK hides the back button.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());
        // The picker answers with no items.
        picked(activity, choose(activity, 1));
        int before = server.requests.size();
        activity.findViewById(R.id.btn_ok).performClick();
        // Back is pressed as well, and in this style it must not close the screen either.
        activity.onBackPressed();
        awaitRequests(server, before);
        // Neither submit nor back sent a request, the screen is still open and no photo was
        // stored.
        assertEquals(before, server.requests.size());
        assertFalse(activity.isFinishing());
        assertTrue(ClassEndpoints.photos.isEmpty());
    }
}
