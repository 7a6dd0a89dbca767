/*
 * Fills a base image file and writes it out as a JPEG crop file. getJumpIntent packs the mode and
 * both paths. onCreate then launches the camera writing straight into the base file, launches the
 * album picker, or, for any other mode, just shows the base file. onActivityResult copies an album
 * pick into the base file and shows it. saveCrop decodes the base file again and compresses it at
 * quality 90 into the crop file, and whether that succeeds decides the returned result.
 */
package com.alvilix.utility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.alvilix.mlearning.R;
import com.solbemex.common.FileProvider7;
import com.solbemex.common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The page's SmartCropper control: gets a photo into the base file (from the camera, the album, or
 * already there), shows it, and on "确定" writes the crop (the whole photo, as a JPEG) to the crop
 * file and returns RESULT_OK; "取消" or a cancelled camera/album returns RESULT_CANCELED.
 */
public class CropActivity extends Activity {

    /**
     * Any mode other than these two skips capture and only shows the existing base file.
     */
    public static final int MODE_ALBUM = 0;
    public static final int MODE_CAMERA = 1;

    /**
     * Only REQUEST_CODE_ALBUM is singled out in onActivityResult; any other code that comes back
     * with RESULT_OK is handled like the camera.
     */
    public static final int REQUEST_CODE_CAMERA = 1;
    public static final int REQUEST_CODE_ALBUM = 2;

    private File cropFile;
    private File baseFile;
    private ImageView imageView;

    /**
     * Both files must be non-null because their paths are read here; the "crop" and "base" keys
     * are what onCreate reads back.
     */
    public static Intent getJumpIntent(Activity activity, int mode, File cropFile, File baseFile) {
        Intent intent = new Intent(activity, CropActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("crop", cropFile.getPath());
        intent.putExtra("base", baseFile.getPath());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_layout);
        imageView = (ImageView) findViewById(R.id.crop_image);
        cropFile = new File(getIntent().getStringExtra("crop"));
        baseFile = new File(getIntent().getStringExtra("base"));
        findViewById(R.id.crop_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(saveCrop() ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // On recreation the first instance already launched the capture, so only the base file is
        // shown again instead of opening the camera or album a second time.
        if (savedInstanceState != null) {
            showBase();
            return;
        }
        // The camera writes to baseFile through a content URI, so the file's directory has to
        // exist before it is launched.
        baseFile.getParentFile().mkdirs();
        int mode = getIntent().getIntExtra("mode", MODE_ALBUM);
        if (mode == MODE_CAMERA) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // FileProvider7 turns the file into a URI the camera app can write to, and the grant
            // flag gives it that write access.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, baseFile));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } else if (mode == MODE_ALBUM) {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE_ALBUM);
        } else {
            showBase();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Read before the check because an album pick needs its URI; a camera result may carry no
        // data, since the photo went to EXTRA_OUTPUT.
        Uri picked = data == null ? null : data.getData();
        // Any result other than OK, or an album pick without a URI, ends the screen as cancelled.
        if (resultCode != RESULT_OK || (requestCode == REQUEST_CODE_ALBUM && picked == null)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (requestCode == REQUEST_CODE_ALBUM) {
            // A failed copy is only logged; the screen then shows whatever the base file holds,
            // possibly nothing.
            try (InputStream in = getContentResolver().openInputStream(picked)) {
                FileUtils.copyfile(in, baseFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showBase();
    }

    private void showBase() {
        imageView.setImageBitmap(BitmapFactory.decodeFile(baseFile.getPath()));
    }

    private boolean saveCrop() {
        // Decoded from the base file; a missing or unreadable image gives null, and the screen
        // then returns RESULT_CANCELED.
        Bitmap bitmap = BitmapFactory.decodeFile(baseFile.getPath());
        if (bitmap == null) {
            return false;
        }
        try (OutputStream os = new FileOutputStream(cropFile)) {
            // compress reports success as a boolean; an exception while opening or writing the
            // file also yields false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
