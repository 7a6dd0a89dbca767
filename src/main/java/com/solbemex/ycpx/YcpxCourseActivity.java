/*
 * Hosts the course list for one class by passing the serialized "class" extra from the starting
 * intent to YcpxCourseFragment.newInstance.
 */
package com.solbemex.ycpx;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.alvilix.mlearning.common.ComFragmentActivity;

public class YcpxCourseActivity extends ComFragmentActivity {
	public YcpxCourseActivity() {
	}

	@Override
	public Fragment OnCreateFragment() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		YcpxClassEntity entity = (YcpxClassEntity)bundle.getSerializable("class");
		return YcpxCourseFragment.newInstance(entity);
	}
}
