package com.tencent.qcloud.tuiplayer.shortvideo;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.tencent.qcloud.tuiplayer.core.TUIPlayerConfig;
import com.tencent.qcloud.tuiplayer.core.TUIPlayerCore;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.api.ui.view.TUILayerManger;
import com.tencent.qcloud.tuiplayer.shortvideo.ui.view.TUIShortVideoListener;
import com.tencent.qcloud.tuiplayer.shortvideo.ui.view.TUIShortVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of the short-video kit (README): init the kit with the licence settings, host a
 * TUIShortVideoView tied to the activity's lifecycle, listen for page changes and hand it the
 * videos. Extras: the licence URL and key, and the video URLs.
 */
public class ShortVideoExampleActivity extends ComponentActivity {
    public static final String EXTRA_LICENSE_URL = "licenseUrl";
    public static final String EXTRA_LICENSE_KEY = "licenseKey";
    public static final String EXTRA_VIDEO_URLS = "videoUrls";

    public TUIShortVideoView videoView;
    /** 0, or 100100 while the kit is unlicensed. */
    public int setModelsResult;
    /** Each page shown, as "index:url". */
    public final List<String> pagesShown = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TUIPlayerConfig config = new TUIPlayerConfig();
        config.licenseUrl = getIntent().getStringExtra(EXTRA_LICENSE_URL);
        config.licenseKey = getIntent().getStringExtra(EXTRA_LICENSE_KEY);
        config.enableLog = true;
        TUIPlayerCore.init(getApplicationContext(), config);

        videoView = new TUIShortVideoView(this);
        setContentView(videoView);
        videoView.setActivityLifecycle(getLifecycle());
        videoView.setListener(new TUIShortVideoListener() {
            @Override
            public void onNetStatus(TUIVideoSource model, Bundle bundle) {
            }

            @Override
            public void onPageChanged(int index, TUIVideoSource videoSource) {
                pagesShown.add(index + ":" + videoSource.videoURL);
            }

            @Override
            public void onCreateItemLayer(TUILayerManger layerManager, int viewType) {
            }
        });
        List<TUIVideoSource> models = new ArrayList<>();
        for (String url : getIntent().getStringArrayListExtra(EXTRA_VIDEO_URLS)) {
            TUIVideoSource source = new TUIVideoSource();
            source.videoURL = url;
            models.add(source);
        }
        setModelsResult = videoView.setModels(models);
    }
}
