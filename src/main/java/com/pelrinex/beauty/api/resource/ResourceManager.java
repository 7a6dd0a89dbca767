/*
 * One instance per process, built on the application context, so the manager does not keep an
 * activity alive. asyncGetResource resets the resource's cancel flag and queues a job, and the job
 * downloads, clears the old folder, unzips and reports. The cancel flag is read while downloading
 * and again before success is reported, so a canceled job ends without a success callback.
 */
package com.pelrinex.beauty.api.resource;

import android.content.Context;

import com.pelrinex.beauty.byted.common.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches resource packages: downloads a resource's zip into the app's files
 * (files/beauty_resource/&lt;name&gt;.zip), unpacks it into files/beauty_resource/&lt;name&gt;/ and hands
 * that folder to the listener. One package at a time, on a worker thread; the listener is called
 * on that thread.
 */
public class ResourceManager {
    /**
     * Passed as the errorCode of onResourceFail; the message carries the exception text.
     */
    public static final int ERROR_DOWNLOAD = 1;
    public static final int ERROR_UNZIP = 2;
    private static final String RESOURCE_DIR = "beauty_resource";
    /**
     * Set once under the lock of the synchronized getInstance.
     */
    private static ResourceManager instance;

    private final File rootDir;
    /**
     * A single worker thread, so a second request waits until the job before it is done.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ResourceManager(Context context) {
        rootDir = new File(context.getFilesDir(), RESOURCE_DIR);
    }

    public static synchronized ResourceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceManager(context.getApplicationContext());
        }
        return instance;
    }

    public void asyncGetResource(final BaseResource resource, final BaseResource.ResourceListener listener) {
        // The flag is cleared when the request is made, not when the job runs, so a cancel made
        // while the job is still queued also stops it.
        resource.restart();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onResourceStart(resource);
                File zip = new File(rootDir, resource.getName() + ".zip");
                File dir = new File(rootDir, resource.getName());
                try {
                    // A false result means the fetch was canceled; the job ends with no further
                    // callback.
                    if (!download(resource, zip, listener)) {
                        return;
                    }
                } catch (IOException e) {
                    // An error caused by a cancel is not reported as a failure.
                    if (!resource.isCanceled()) {
                        listener.onResourceFail(resource, ERROR_DOWNLOAD, e.toString());
                    }
                    return;
                }
                try {
                    // The old folder is removed first, so files of an earlier package do not mix
                    // with the new ones.
                    FileUtils.deleteFile(dir);
                    FileUtils.unzip(zip, dir);
                } catch (IOException e) {
                    listener.onResourceFail(resource, ERROR_UNZIP, e.toString());
                    return;
                }
                // A cancel that arrives during the unzip still stops the success callback,
                // although the files are already unpacked.
                if (!resource.isCanceled()) {
                    listener.onResourceSuccess(resource, new BaseResource.ResourceResult(dir.getAbsolutePath()));
                }
            }
        });
    }

    /** False when canceled on the way. */
    private boolean download(BaseResource resource, File zip, BaseResource.ResourceListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resource.getUrl()).openConnection();
        try {
            // Any status but 200 becomes an IOException, and so an ERROR_DOWNLOAD failure with a
            // message such as "HTTP 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The length is -1 when the server sends none; progress is then never reported.
            long length = connection.getContentLengthLong();
            // Creates files/beauty_resource on first use.
            zip.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after each read and before it is written, so a cancel leaves a
                    // partial zip on disk.
                    if (resource.isCanceled()) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (length > 0) {
                        // Progress is a fraction from 0 to 1: 4096 of 16384 bytes gives 0.25.
                        listener.onResourceProgressChanged(resource, (float) done / length);
                    }
                }
            }
            // A cancel made after the last read still turns a finished download into false.
            return !resource.isCanceled();
        } finally {
            // Runs on every exit, including the early return and a thrown IOException.
            connection.disconnect();
        }
    }
}
