// Stand-in for the outside live SDK's live streamer scene (broadcasting a live class). The live service
// can't be had here: this plain screen shows the scene's name and the params the web page passed.
package com.pelrinex.livescenes.scenes;

import android.app.Activity;

public class LiveStreamerSceneActivity extends LiveCloudClassSceneActivity {

    /** Opens the scene with the page's params. */
    public static void launch(Activity activity, String param, String settings) {
        launch(activity, LiveStreamerSceneActivity.class, param, settings);
    }

    @Override
    protected String sceneName() {
        return "直播推流";
    }
}
