/*
 * Checks that the Glide, Universal Image Loader and xUtils implementations of the picker's
 * ImageLoader each put a photo file into an ImageView. setUp writes a 64x48 solid green PNG into
 * the activity's cache directory. shows calls displayImage and displayImagePreview on fresh views,
 * and awaitBitmap idles the main looper until a green bitmap appears. Native graphics mode gives
 * real pixel data, so getPixel can check the colour.
 */
package com.alvilix.imageloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.xutils.x;

/** Each loader shows a picked photo file in an ImageView, as the image picker asks it to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadersTest {
    private Activity activity;
    private String path;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A solid ARGB_8888 fill lets any decoded pixel be compared exactly with Color.GREEN.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so decoding gives back exactly green pixels.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        path = file.getAbsolutePath();
    }

    /** Runs the main looper until the view shows a bitmap; returns it. */
    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Drawable drawable = view.getDrawable();
            // Requires green at pixel (1,1), so an empty or placeholder drawable does not count as
            // loaded.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1) == Color.GREEN) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            Thread.sleep(20);
        }
        // fail throws AssertionError, so the return after it is not reached.
        fail("no image shown: " + view.getDrawable());
        return null;
    }

    private void shows(ImageLoader loader) throws InterruptedException {
        ImageView view = new ImageView(activity);
        // Explicit layout params give the unattached view a 64x48 size.
        view.setLayoutParams(new ViewGroup.LayoutParams(64, 48));
        loader.displayImage(activity, path, view, 64, 48);
        awaitBitmap(view);
        ImageView preview = new ImageView(activity);
        preview.setLayoutParams(new ViewGroup.LayoutParams(64, 48));
        loader.displayImagePreview(activity, path, preview, 64, 48);
        awaitBitmap(preview);
    }

    @Test
    public void glideShowsThePhoto() throws Exception {
        shows(new GlideImageLoader());
    }

    @Test
    public void universalImageLoaderShowsThePhotoOnceConfigured() throws Exception {
        // Universal Image Loader's singleton must be initialised before displaying, and a default
        // configuration is enough here.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        shows(new UILImageLoader());
    }

    @Test
    public void xUtilsShowsThePhotoOnceInitialised() throws Exception {
        // xUtils is initialised with the application before its loader is used.
        x.Ext.init(activity.getApplication());
        shows(new XUtils3ImageLoader());
    }
}
