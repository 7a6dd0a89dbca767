// Stand-in for the outside live SDK's cloud-class live room scene (watching a live class). The live service
// can't be had here: this plain screen shows the scene's name and the params the web page passed.
package com.pelrinex.livescenes.scenes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class LiveCloudClassSceneActivity extends Activity {

    /** Opens the scene with the page's params. */
    public static void launch(Activity activity, String param, String settings) {
        launch(activity, LiveCloudClassSceneActivity.class, param, settings);
    }

    static void launch(Activity activity, Class<? extends Activity> scene, String param, String settings) {
        Intent intent = new Intent(activity, scene);
        intent.putExtra("param", param);
        intent.putExtra("settings", settings);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(sceneName() + "\n" + getIntent().getStringExtra("param") + "\n" + getIntent().getStringExtra("settings"));
        setContentView(text);
    }

    protected String sceneName() {
        return "云课堂直播";
    }
}
