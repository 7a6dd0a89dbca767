// Stand-in for the player SDK's preload listener (a class: subclasses call super.onStart).
package com.tencent.rtmp.downloader;

import android.os.Bundle;

public abstract class ITXVodFilePreloadListener {
    public void onStart(int taskId, String fileId, String url, Bundle bundle) {
    }

    public abstract void onComplete(int taskId, String url);

    public abstract void onError(int taskId, String url, int code, String msg);
}
