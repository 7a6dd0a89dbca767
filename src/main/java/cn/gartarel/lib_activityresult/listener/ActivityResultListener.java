package cn.gartarel.lib_activityresult.listener;

import cn.gartarel.lib_activityresult.bean.Result;

/**
 * Hears the result of an intent started through ActivityResultFragmentManager.startIntent:
 * onSuccess for RESULT_OK, onFailed for RESULT_CANCELED.
 */
public interface ActivityResultListener {

    void onSuccess(Result result);

    void onFailed(Result result);
}
