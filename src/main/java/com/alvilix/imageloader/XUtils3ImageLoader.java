/*
 * Adapts the xUtils3 image module to the image picker's ImageLoader interface. Each call builds
 * ImageOptions and binds the local file's URI to the view. The grid version also shows a default
 * image while loading and on failure.
 */
package com.alvilix.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.lzy.imagepicker.R;
import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class XUtils3ImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.ic_default_image)
                .setFailureDrawableId(R.drawable.ic_default_image)
                .setConfig(Bitmap.Config.RGB_565)
                .setSize(width, height)
                .setCrop(false)
                .setUseMemCache(true)
                .build();
        x.image().bind(imageView, Uri.fromFile(new File(path)).toString(), imageOptions);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setConfig(Bitmap.Config.RGB_565)
                .setSize(width, height)
                .setCrop(false)
                .setUseMemCache(true)
                .build();
        x.image().bind(imageView, Uri.fromFile(new File(path)).toString(), imageOptions);
    }

    @Override
    public void clearMemoryCache() {
        //这里是清除缓存的方法,根据需要自己实现
    }
}
