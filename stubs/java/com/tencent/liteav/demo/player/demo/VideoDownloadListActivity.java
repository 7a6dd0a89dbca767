// Stand-in for the player module's (Tencent LiteAV SuperPlayer demo) VideoDownloadListActivity,
// the list of videos cached for offline play. The stand-in player caches nothing, so the list is
// always empty and says so.
package com.tencent.liteav.demo.player.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class VideoDownloadListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView empty = new TextView(this);
        empty.setGravity(Gravity.CENTER);
        empty.setText("暂无缓存视频");
        setContentView(empty);
    }
}
