/*
 * Hosts one web-view fragment that loads the login page, with an optional custom action bar.
 * onCreate reads the "title" and "showrefresh" extras: a missing or empty title hides the action
 * bar, and any other title goes to initCommonActionBar, whose refresh button reloads the fragment.
 * initFragment then reuses a fragment already in the container or adds a new one that posts the
 * "param" extra to the login URL. Key presses reach the fragment first, and orientation changes
 * switch the window in and out of fullscreen.
 */
package com.solbemex.login;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewFragment;
import com.alvilix.mlearning.R;

public class LoginWebViewActivity extends BaseActivity
{
	/**
	 * Set by initFragment and read later by the refresh click handler and onKeyDown, both of which
	 * do nothing with it while it is null.
	 */
	private BaseWebViewFragment fragment = null;

	/**
	 * Returns false and changes nothing when the activity has no support action bar; otherwise
	 * installs the webview_actionbar layout and returns true. The refresh listener reads the
	 * fragment field only when clicked, so it works even though onCreate calls initFragment after
	 * this method.
	 */
	public boolean initCommonActionBar(BaseActivity activity, String title, boolean refresh)
	{

		ActionBar  actionBar = activity.getSupportActionBar();
		if (actionBar == null)
		{
			return false;
		}
		// Passing only DISPLAY_SHOW_CUSTOM turns off the standard title and home display, so the
		// custom view is all the bar shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.webview_actionbar);

		actionBar.getCustomView().findViewById(com.alvilix.common.R.id.common_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				return;
			}
		});
		actionBar.getCustomView().findViewById(com.alvilix.common.R.id.common_button_back).setVisibility(View.GONE);

		actionBar.getCustomView().findViewById(R.id.common_title_refresh).setVisibility(refresh ? View.VISIBLE : View.GONE);
		actionBar.getCustomView().findViewById(R.id.common_title_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fragment != null) {
					fragment.reloadUrl();
				}
			}
		});

		TextView titleView = (TextView)actionBar.getCustomView().findViewById(com.alvilix.common.R.id.common_title_name);
		titleView.setText(title);

		return true;
	}

	/**
	 * Needs the launching intent to carry extras, because getString is called on them directly.
	 */
	public void initFragment()
	{
		Bundle intent_param = getIntent().getExtras();

		String url = BaseConstant.URL_LOGIN_PAGE;
		String post_data = intent_param.getString("param", null);

        FragmentManager fragment_manager = getSupportFragmentManager();
        // When the activity is recreated, the framework restores the fragment into the container,
        // so looking it up first keeps a second copy from being added.
        fragment = (BaseWebViewFragment)fragment_manager.findFragmentById(com.alvilix.common.R.id.id_fragment_container);
		
        if (fragment == null)
		{
			fragment = BaseWebViewFragment.newInstance(url, post_data, "https://app.example", false, false);
            fragment_manager.beginTransaction().add(com.alvilix.common.R.id.id_fragment_container, fragment).commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape sets FLAG_FULLSCREEN and portrait sets FLAG_FORCE_NOT_FULLSCREEN, each
		// clearing the other flag first so both are never set together; any other orientation
		// value leaves the flags as they are.
		switch(newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE: {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} break;
			case Configuration.ORIENTATION_PORTRAIT: {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.alvilix.common.R.layout.common_activity_single_fragment);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		// show the title actionbar with title
		Bundle intent_param = getIntent().getExtras();
		String title = intent_param.getString("title", null);
		boolean refresh = intent_param.getBoolean("showrefresh", false);
		// An empty title counts the same as a missing one, so the action bar is hidden.
		if (title == null || title.isEmpty())
		{
			ActionBar  actionBar = getSupportActionBar();
			if (actionBar != null){
				actionBar.hide();
			}
		}
		else
		{
			// The boolean result is ignored; without a support action bar the activity simply
			// shows no title.
			initCommonActionBar(this,title,refresh);
		}
		
		// Runs on every creation, including recreation, where it only points the field at the
		// restored fragment.
		initFragment();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The fragment gets the key first; only when it does not consume it does normal activity
		// handling run.
		if (fragment != null && fragment.onKeyDown(keyCode, event)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
