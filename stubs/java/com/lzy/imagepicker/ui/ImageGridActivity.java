/*
 * Stand-in for the ImagePicker library's picker screen (com.lzy.imagepicker, not served by any
 * registry): takes a photo with the camera (extra "TAKE") or picks one from the album, crops its
 * centre to the outPutX:outPutY ratio and size that ImagePicker holds when crop is on, saves it as a
 * JPEG and returns it as the one ImageItem of EXTRA_RESULT_ITEMS with RESULT_CODE_ITEMS.
 */
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.R;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImageGridActivity extends Activity {

    public static final String EXTRAS_TAKE_PICKERS = "TAKE";
    public static final int REQUEST_CODE_TAKE = 1001;
    public static final int REQUEST_CODE_ALBUM = 1002;

    private File takeImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("take");
            takeImageFile = path == null ? null : new File(path);
            return;
        }
        if (getIntent().getBooleanExtra(EXTRAS_TAKE_PICKERS, false)) {
            takeImageFile = newFile("take_");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", takeImageFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_TAKE);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE_ALBUM);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (takeImageFile != null) {
            outState.putString("take", takeImageFile.getPath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        Bitmap bitmap = null;
        try {
            if (requestCode == REQUEST_CODE_TAKE) {
                bitmap = BitmapFactory.decodeFile(takeImageFile.getPath());
            } else if (data != null && data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
            if (bitmap == null) {
                throw new IllegalStateException("no image");
            }
            File out = newFile("crop_");
            try (OutputStream os = new FileOutputStream(out)) {
                crop(bitmap, ImagePicker.getInstance()).compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            ImageItem item = new ImageItem();
            item.path = out.getPath();
            ArrayList<ImageItem> items = new ArrayList<>();
            items.add(item);
            setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        } catch (Exception e) {
            Toast.makeText(this, R.string.imagepicker_error, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /** The centre of the image at the outPutX:outPutY ratio, scaled to outPutX x outPutY. */
    static Bitmap crop(Bitmap source, ImagePicker picker) {
        if (!picker.crop || picker.outPutX <= 0 || picker.outPutY <= 0) {
            return source;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        if ((long) w * picker.outPutY > (long) h * picker.outPutX) {
            w = (int) ((long) h * picker.outPutX / picker.outPutY);
        } else {
            h = (int) ((long) w * picker.outPutY / picker.outPutX);
        }
        Bitmap centre = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2,
                Math.max(w, 1), Math.max(h, 1));
        return Bitmap.createScaledBitmap(centre, picker.outPutX, picker.outPutY, true);
    }

    private File newFile(String prefix) {
        File dir = new File(getExternalFilesDir(null), "imagepicker");
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }
}
