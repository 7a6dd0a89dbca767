package cn.gartarel.lib_activityresult.listener;

import android.content.Intent;

/**
 * How a result fragment hands the raw activity result back to its manager.
 */
public interface InnerActivityResultListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
