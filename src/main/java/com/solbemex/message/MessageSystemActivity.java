/*
 * Shows the system message list in a single-fragment layout, with the shared action bar when a
 * "title" extra is given and no action bar otherwise. The list fragment is made without its own
 * title and, on recreation, reused from the container.
 */
package com.solbemex.message;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.alvilix.common.R;

public class MessageSystemActivity extends BaseActivity
{
	private MessageSystemFragment fragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity_single_fragment);

		// show the title actionbar with title
		Bundle intent_param = getIntent().getExtras();
		String title = intent_param.getString("title", null);
		// Only null hides the bar here, so an empty title still sets up the action bar.
		if (title != null)
		{
			BaseApplication application = (BaseApplication)getApplication();
			application.initCommonActionBar(this,title);
		}
		else
		{
			ActionBar  actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.hide();
		}
		
		FragmentManager fragment_manager = getSupportFragmentManager();
		fragment = (MessageSystemFragment)fragment_manager.findFragmentById(R.id.id_fragment_container);
		
		if (fragment == null)
		{
			// A null title makes the fragment hide its own title row, so the action bar is the
			// only title shown.
			fragment = MessageSystemFragment.newInstance(null);
			fragment_manager.beginTransaction().add(R.id.id_fragment_container, fragment).commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
