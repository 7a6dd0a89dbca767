/*
 * Sets up a screen that holds a single fragment: inflates the common container layout, then either
 * builds the common action bar from the "title" extra or hides the support action bar, and finally
 * adds the subclass's fragment to the container. OnCreateFragment is only called when the
 * container is still empty.
 */
package com.alvilix.mlearning.common;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;

/**
 * A screen that hosts one fragment, made by the subclass, under the common title bar showing the
 * "title" extra (no title extra: no title bar).
 */
public abstract class ComFragmentActivity extends BaseActivity {

    public abstract Fragment OnCreateFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.alvilix.common.R.layout.common_activity_single_fragment);

        Bundle extras = getIntent().getExtras();
        // No extras at all and no "title" key both count as no title.
        String title = (extras == null) ? null : extras.getString("title", null);
        if (title != null) {
            BaseApplication.getInstance().initCommonActionBar(this, title);
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        FragmentManager fragment_manager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment into the
        // container, so adding another would stack a second copy on top.
        if (fragment_manager.findFragmentById(com.alvilix.common.R.id.id_fragment_container) == null) {
            fragment_manager.beginTransaction()
                    .add(com.alvilix.common.R.id.id_fragment_container, OnCreateFragment()).commit();
        }
    }
}
