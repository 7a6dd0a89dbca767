// Stand-in for the player SDK's preload manager: startPreload reads the first preloadSizeMB of the
// source URL on a worker thread and reports onStart (with the play URL), then onComplete, or
// onError when the URL can't be read or the source has no URL (file ids need the play-info
// service). stopPreload ends a running task without a further callback.
package com.tencent.rtmp.downloader;

import android.content.Context;
import android.os.Bundle;

import com.tencent.rtmp.TXPlayInfoParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TXVodPreloadManager {
    public static final int ERR_PRELOAD_FAILED = -5001;
    private static TXVodPreloadManager sInstance;
    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    /** Running tasks; an entry removed by stopPreload tells its thread to stop quietly. */
    private final Map<Integer, Thread> tasks = new ConcurrentHashMap<>();

    private TXVodPreloadManager() {
    }

    public static synchronized TXVodPreloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TXVodPreloadManager();
        }
        return sInstance;
    }

    public int startPreload(final TXPlayInfoParams params, final float preloadSizeMB,
            long preferredResolution, final ITXVodFilePreloadListener listener) {
        final int taskId = nextTaskId.getAndIncrement();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = params.getUrl();
                try {
                    if (url == null) {
                        throw new IOException("no play info for file " + params.getFileId());
                    }
                    Bundle info = new Bundle();
                    info.putString("EVT_PLAY_URL", url);
                    listener.onStart(taskId, params.getFileId(), url, info);
                    readHead(url, (long) (preloadSizeMB * 1024 * 1024));
                    if (tasks.remove(taskId) != null) {
                        listener.onComplete(taskId, url);
                    }
                } catch (IOException e) {
                    if (tasks.remove(taskId) != null) {
                        listener.onError(taskId, url, ERR_PRELOAD_FAILED, e.toString());
                    }
                }
            }
        }, "TXVodPreload-" + taskId);
        thread.setDaemon(true);
        tasks.put(taskId, thread);
        thread.start();
        return taskId;
    }

    public void stopPreload(int taskId) {
        Thread thread = tasks.remove(taskId);
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void readHead(String url, long maxBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while (total < maxBytes && !Thread.currentThread().isInterrupted() && (n = in.read(buffer)) > 0) {
                total += n;
            }
        } finally {
            connection.disconnect();
        }
    }
}
