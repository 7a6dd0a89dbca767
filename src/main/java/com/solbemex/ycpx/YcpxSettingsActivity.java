/*
 * Builds the settings screen in onCreate by filling in the version label and wiring four click
 * listeners. The update button reinitialises the shared UpdateManager with this activity's handler
 * and then checks. Both page buttons go through openPage. Logout calls logout, opens sign-in and
 * closes this screen.
 */
package com.solbemex.ycpx;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.alvilix.mlearning.R;
import com.alvilix.update.UpdateManager;

/**
 * The settings screen opened by the page's openSettings: the app version, the update check, the
 * service agreement and privacy pages, and logout (back to the sign-in screen).
 */
public class YcpxSettingsActivity extends BaseActivity {
	/**
	 * The message code the update check posts back to handler; handleMessage ignores any other
	 * code.
	 */
	public static final int WHAT_UPDATE = 100;

	public UpdateManager updateManager = new UpdateManager();

	// The update check answers here when no newer version is offered; arg1 0 means it is up to date.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_UPDATE && msg.arg1 == 0) {
				Toast.makeText(YcpxSettingsActivity.this, R.string.settings_update_latest, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ycpx_settings_layout);

		final BaseApplication app = BaseApplication.getInstance();
		app.initCommonActionBar(this, getString(R.string.settings_title));

		// version stays empty if the package lookup fails, so the label still shows with a blank
		// version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.settings_version)).setText(getString(R.string.settings_version, version));

		findViewById(R.id.settings_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// init runs on every tap before checkUpdate, passing false where the welcome
				// screen passes true.
				updateManager.init(YcpxSettingsActivity.this, handler, WHAT_UPDATE, false);
				updateManager.checkUpdate();
			}
		});
		findViewById(R.id.settings_agreement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPage(getString(R.string.settings_agreement), BaseConstant.getUserAgreement());
			}
		});
		findViewById(R.id.settings_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPage(getString(R.string.settings_privacy), BaseConstant.getPrivacyPolicy());
			}
		});
		findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// logout is called before the sign-in screen opens, and finish removes settings so
				// that back does not return to it.
				app.logout();
				app.login(YcpxSettingsActivity.this, true);
				finish();
			}
		});
	}

	/**
	 * Opens BaseWebViewActivity with the given title and url as the "title" and "url" extras.
	 */
	private void openPage(String title, String url) {
		Intent intent = new Intent(this, BaseWebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("url", url);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
