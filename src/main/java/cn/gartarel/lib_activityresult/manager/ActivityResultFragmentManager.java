package cn.gartarel.lib_activityresult.manager;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

import cn.gartarel.lib_activityresult.bean.Result;
import cn.gartarel.lib_activityresult.listener.ActivityResultListener;
import cn.gartarel.lib_activityresult.listener.InnerActivityResultListener;
import cn.gartarel.lib_activityresult.ui.ActivityResultFragment;
import cn.gartarel.lib_activityresult.ui.SupportActivityResultFragment;

/**
 * ClassName ActivityResultFragmentManager
 * <p> (活动结果fragment管理器)
 */
public class ActivityResultFragmentManager {

    /**
     * Used when setRequestCode is never called. The listener only hears results whose request code
     * equals the requestCode field.
     */
    public static final int DEFAULT_REQUEST_CODE = 9999;

    public int requestCode = DEFAULT_REQUEST_CODE;
    public Intent intent;
    public FragmentManager fragmentManager;
    public androidx.fragment.app.FragmentManager supportFragmentManager;

    public ActivityResultListener listener;

    /**
     * 内部活动结果监听
     */
    public final InnerActivityResultListener innerListener = new InnerActivityResultListener() {
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            forwardActivityResult(ActivityResultFragmentManager.this, data, requestCode, resultCode);
        }
    };

    public ActivityResultFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public ActivityResultFragmentManager(androidx.fragment.app.FragmentManager supportFragmentManager) {
        this.supportFragmentManager = supportFragmentManager;
    }

    /**
     * Has no fragment manager, so startIntent does nothing. ActivityStartRequest returns one for a
     * null or finishing activity, so callers can still chain calls.
     */
    public ActivityResultFragmentManager() {
    }

    /**
     * 转发活动的结果
     * @param manager 管理器
     * @param data 数据
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     */
    public static void forwardActivityResult(ActivityResultFragmentManager manager, Intent data, int requestCode, int resultCode) {
        manager.dispatchActivityResult(data, requestCode, resultCode);
    }

    /**
     * 调度活动的结果
     * @param data 数据
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     */
    public final void  dispatchActivityResult(Intent data, int requestCode, int resultCode) {
        // The Result is built before the listener check. With no listener the result is dropped.
        Result result = new Result(data, requestCode, resultCode);
        if (null == listener) {
            return;
        }

        // Only RESULT_OK and RESULT_CANCELED with a matching request code reach the listener. Any
        // other result code or request code is ignored.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == this.requestCode)) {
            listener.onSuccess(result);
        }

        if ((resultCode == Activity.RESULT_CANCELED) && (requestCode == this.requestCode)) {
            listener.onFailed(result);
        }
    }

    /**
     *  设置意图
     * @param intent 意图
     * @return {@link ActivityResultFragmentManager}
     */
    public ActivityResultFragmentManager setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    /**
     *  设置监听
     * @param listener 监听
     * @return {@link ActivityResultFragmentManager}
     */
    public ActivityResultFragmentManager setListener(ActivityResultListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 设置请求代码
     * @param requestCode 请求代码
     * @return {@link ActivityResultFragmentManager}
     */
    public ActivityResultFragmentManager setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * 开始意图
     */
    public void startIntent() {
        // The fragment comes only from the ActivityStartRequest cache maps, not from a tag lookup,
        // and leaves them here, so they keep no host after its start. If nothing is cached for this
        // manager, nothing starts. The intent, code and listener are set before add, because
        // commit() only schedules the transaction.
        if (null != supportFragmentManager) {
            SupportActivityResultFragment fragment = ActivityStartRequest.getInstance().supportFragments.remove(supportFragmentManager);
            if (null != fragment) {
                fragment.setStartIntent(intent);
                fragment.setRequestCode(requestCode);
                fragment.setInnerActivityResultListener(innerListener);
                supportFragmentManager.beginTransaction().add(fragment, ActivityStartRequest.TAG).commit();
            }
        }

        // Both branches run if both managers are set, but each constructor sets only one of them.
        if (null != fragmentManager) {
            ActivityResultFragment fragment = ActivityStartRequest.getInstance().fragments.remove(fragmentManager);
            if (null != fragment) {
                fragment.setStartIntent(intent);
                fragment.setRequestCode(requestCode);
                fragment.setInnerActivityResultListener(innerListener);
                fragmentManager.beginTransaction().add(fragment, ActivityStartRequest.TAG).commit();
            }
        }
    }
}
