/*
 * Runs one startActivityForResult from inside a headless framework fragment and relays the
 * outcome. The caller must set the intent, request code and listener before the fragment is added,
 * because onCreate reads them to launch. onActivityResult then clears the intent, detaches the
 * fragment and forwards the raw triple to the InnerActivityResultListener. The manager reference
 * is only stored and returned here.
 */
package cn.gartarel.lib_activityresult.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import cn.gartarel.lib_activityresult.listener.InnerActivityResultListener;
import cn.gartarel.lib_activityresult.manager.ActivityResultFragmentManager;

/**
 * Headless framework fragment: once added it starts its intent for a result, hands the result to
 * its listener and removes itself, so that the next startIntent can add it again.
 */
public class ActivityResultFragment extends Fragment {

    private Intent startIntent;
    private int requestCode;
    private InnerActivityResultListener innerActivityResultListener;
    private ActivityResultFragmentManager activityResultFragmentManager;

    public ActivityResultFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without setStartIntent, such as one the system recreates through the
        // empty constructor, launches nothing.
        if (null != startIntent) {
            startActivityForResult(startIntent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first, so that if this same instance is added again, onCreate only launches
        // after a new setStartIntent.
        startIntent = null;
        if (isAdded()) {
            // The result can arrive while the host's state is already saved, when commit() would
            // throw; this commit tolerates that.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        // The fragment is removed before the listener runs, so a listener that starts a new intent
        // at once can add it again.
        if (null != innerActivityResultListener) {
            innerActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setStartIntent(Intent startIntent) {
        this.startIntent = startIntent;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setInnerActivityResultListener(InnerActivityResultListener listener) {
        this.innerActivityResultListener = listener;
    }

    public ActivityResultFragmentManager getActivityResultFragmentManager() {
        return activityResultFragmentManager;
    }

    public void setActivityResultFragmentManager(ActivityResultFragmentManager manager) {
        this.activityResultFragmentManager = manager;
    }
}
