package cn.gartarel.lib_activityresult.manager;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;

import cn.gartarel.lib_activityresult.ui.ActivityResultFragment;
import cn.gartarel.lib_activityresult.ui.SupportActivityResultFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * ClassName ActivityStartRequest
 * <p> (活动开始请求)
 */
public class ActivityStartRequest {

    /**
     * This tag is used both to find an already added result fragment and to add a new one, giving
     * one per FragmentManager (and one restored with a recreated activity, until its old result).
     */
    public static final String TAG = "ACTIVITY_RESULT_FRAGMENT";

    /**
     * 每个活动都有了activityresultfragment
     */
    @VisibleForTesting
    public final Map<FragmentManager, ActivityResultFragment> fragments = new HashMap<>();

    /**
     * 每个活动都有了support activityresultfragment
     */
    @VisibleForTesting
    public final Map<androidx.fragment.app.FragmentManager, SupportActivityResultFragment> supportFragments = new HashMap<>();

    /**
     * The holder class delays creating the instance until getInstance first touches it.
     */
    public static class Singleton {
        public static ActivityStartRequest instance = new ActivityStartRequest();
    }

    public static ActivityStartRequest getInstance() {
        return Singleton.instance;
    }

    private ActivityStartRequest() {
    }

    /**
     * 获得活动结果的管理器
     * @param activity 活动
     * @return {@link ActivityResultFragmentManager}
     */
    public ActivityResultFragmentManager get(Activity activity) {
        // A null or finishing activity gets a manager with no fragment manager, which never starts
        // anything.
        if (null == activity || activity.isFinishing()) {
            return new ActivityResultFragmentManager();
        }

        return getOrCreateManager(activity.getFragmentManager());
    }

    /**
     * 获取支持活动结果管理器
     * @param activity 活动
     * @return {@link ActivityResultFragmentManager}
     */
    public ActivityResultFragmentManager get(AppCompatActivity activity) {
        if (null == activity || activity.isFinishing()) {
            return new ActivityResultFragmentManager();
        }

        return getOrCreateSupportManager(activity.getSupportFragmentManager());
    }

    /**
     * Get activity Result manager.
     *
     * @param fragment the fragment
     * @return activity result manager activity result manager
     */
    public ActivityResultFragmentManager get(androidx.fragment.app.Fragment fragment) {
        // Throws on null. getActivity() is typed FragmentActivity, so this resolves to the
        // Activity overload and uses the framework fragment manager. A detached fragment gives
        // null and so an inert manager.
        checkNotNull(fragment);
        return get(fragment.getActivity());
    }


    /**
     * Get activity Result manager.
     *
     * @param fragment application fragment
     * @return activity result manager activity result manager
     */
    public ActivityResultFragmentManager get(Fragment fragment) {
        checkNotNull(fragment);
        Activity activity = fragment.getActivity();
        // Picks the overload by runtime type, so AppCompatActivity hosts use the support fragment
        // manager.
        return activity instanceof AppCompatActivity
                ? get((AppCompatActivity) activity)
                : get(activity);
    }


    public static void checkNotNull(Object object) {
        if (null == object) {
            throw new RuntimeException("Can not be empty");
        }
    }

    public final SupportActivityResultFragment getOrCreateSupportFragment(androidx.fragment.app.FragmentManager fragmentManager) {
        // Lookup order is the fragment already added under TAG, then a cached fragment not yet
        // added, then a new fragment that is cached. One restored under TAG with a recreated
        // activity has no manager; it is left to take its old result and remove itself. The cast
        // throws if another fragment type holds TAG.
        SupportActivityResultFragment fragment = (SupportActivityResultFragment) fragmentManager.findFragmentByTag(TAG);
        if (null == fragment || null == fragment.getActivityResultFragmentManager()) {
            fragment = supportFragments.get(fragmentManager);
            if (null == fragment) {
                fragment = new SupportActivityResultFragment();
                supportFragments.put(fragmentManager, fragment);
            }
        }
        return fragment;
    }

    public final ActivityResultFragment getOrCreateFragment(FragmentManager fragmentManager) {
        ActivityResultFragment fragment = (ActivityResultFragment) fragmentManager.findFragmentByTag(TAG);
        if (null == fragment || null == fragment.getActivityResultFragmentManager()) {
            fragment = fragments.get(fragmentManager);
            if (null == fragment) {
                fragment = new ActivityResultFragment();
                fragments.put(fragmentManager, fragment);
            }
        }
        return fragment;
    }

    public final ActivityResultFragmentManager getOrCreateSupportManager(androidx.fragment.app.FragmentManager supportedFm) {
        SupportActivityResultFragment supportedFragment = getOrCreateSupportFragment(supportedFm);
        // The manager lives on the fragment, so get() calls for one host share the same listener,
        // intent and request code until the fragment has done its start and removed itself.
        ActivityResultFragmentManager supportManager = supportedFragment.getActivityResultFragmentManager();
        if (null == supportManager) {
            supportManager = new ActivityResultFragmentManager(supportedFm);
            supportedFragment.setActivityResultFragmentManager(supportManager);
        }
        return supportManager;
    }

    public final ActivityResultFragmentManager getOrCreateManager(FragmentManager fm) {
        ActivityResultFragment resultFragment = getOrCreateFragment(fm);
        ActivityResultFragmentManager manager = resultFragment.getActivityResultFragmentManager();
        if (null == manager) {
            manager = new ActivityResultFragmentManager(fm);
            resultFragment.setActivityResultFragmentManager(manager);
        }
        return manager;
    }

}
