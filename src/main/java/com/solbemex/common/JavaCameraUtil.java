package com.solbemex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import cn.gartarel.lib_activityresult.listener.ActivityResultListener;
import cn.gartarel.lib_activityresult.manager.ActivityResultFragmentManager;
import cn.gartarel.lib_activityresult.manager.ActivityStartRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Starts the camera, the album or the video recorder for the web page's file chooser; the result
 * reaches the listener through the activity-result helper.
 */
public class JavaCameraUtil {

    public static final int REQUEST_CODE_ALBUM = 0x501;
    public static final int REQUEST_CODE_CAMERA = 0x502;
    public static final int REQUEST_CODE_CAMERA_OR_ALBUM = 0x503;
    public static final int REQUEST_CODE_VIDEO = 0x504;

    /** A new file for a photo under the app's camera folder, as a Uri another app may write. */
    public static Uri getImagePathUri(Context context) {
        return FileProvider7.getUriForFile(context, newFile(context, ".jpg"));
    }

    /** A new file for a video under the app's camera folder, as a Uri another app may write. */
    public static Uri getVideoPathUri(Context context) {
        return FileProvider7.getUriForFile(context, newFile(context, ".mp4"));
    }

    public static void startAlbum(Activity activity, ActivityResultListener listener, boolean video) {
        start(activity, albumIntent(video), REQUEST_CODE_ALBUM, listener);
    }

    public static void startCamera(Activity activity, Uri output, ActivityResultListener listener) {
        start(activity, captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, output), REQUEST_CODE_CAMERA, listener);
    }

    /** A chooser of the album, with the camera (writing to output) offered beside it. */
    public static void startCameraAndAlbum(Activity activity, Uri output, ActivityResultListener listener, boolean video) {
        Intent capture = captureIntent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE, output);
        Intent chooser = Intent.createChooser(albumIntent(video), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        start(activity, chooser, REQUEST_CODE_CAMERA_OR_ALBUM, listener);
    }

    public static void startVideo(Activity activity, int seconds, ActivityResultListener listener) {
        Intent intent = captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, getVideoPathUri(activity));
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, seconds);
        start(activity, intent, REQUEST_CODE_VIDEO, listener);
    }

    private static Intent albumIntent(boolean video) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(video ? "video/*" : "image/*");
        return intent;
    }

    private static Intent captureIntent(String action, Uri output) {
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static File newFile(Context context, String suffix) {
        File dir = context.getExternalFilesDir("camera");
        if (dir != null) {
            dir.mkdirs();
        }
        String name = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        return new File(dir, name + suffix);
    }

    private static void start(Activity activity, Intent intent, int requestCode, ActivityResultListener listener) {
        ActivityResultFragmentManager manager = activity instanceof AppCompatActivity
                ? ActivityStartRequest.getInstance().get((AppCompatActivity) activity)
                : ActivityStartRequest.getInstance().get(activity);
        manager.setIntent(intent).setRequestCode(requestCode).setListener(listener).startIntent();
    }
}
