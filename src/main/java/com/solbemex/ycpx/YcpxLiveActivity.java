/*
 * Hosts the live and chat web fragments and drives a PlayerLiveLog through the activity lifecycle.
 * onCreate creates and starts the log and schedules the timer, onResume and onPause start and stop
 * it, and onDestroy sends the closing report and frees it. When getExternalXml returns null,
 * live_log stays null and every later step checks for that, so the room shows both pages without
 * reporting.
 */
package com.solbemex.ycpx;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewFragment;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.player.PlayerLiveLog;
import com.alvilix.mlearning.R;

import java.util.HashMap;
import java.util.UUID;

/**
 * The live room opened by the page's openLive (extras title, rid, url_chat, url_web): the live page
 * above the chat page, and the viewing time reported through PlayerLiveLog (0 on open, 1 every two
 * minutes, 2 on close), counted only while the room is in front.
 */
public class YcpxLiveActivity extends BaseActivity {
	/**
	 * Stays null when getExternalXml returned null; each lifecycle method checks it before use.
	 */
	private PlayerLiveLog live_log;
	private Handler handler = new Handler();

	/**
	 * Reposts itself after each report, so it runs every 1000 * 60 * 2 = 120000 ms until onDestroy
	 * removes it. It is only posted once live_log exists.
	 */
	public Runnable runnable = new Runnable() {
		public void run() {
			live_log.report(PlayerLiveLog.LEARNING_STATUS_LEARNING, 0, 0);
			handler.postDelayed(this, 1000 * 60 * 2);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ycpx_live_layout);

		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		String rid = bundle.getString("rid");

		BaseApplication app = BaseApplication.getInstance();
		app.initCommonActionBar(this, title);

		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the fragments itself, so they
		// are added only while the container is empty; otherwise a second pair would stack on top.
		if (fm.findFragmentById(R.id.live_web_container) == null) {
			fm.beginTransaction()
					.add(R.id.live_web_container, BaseWebViewFragment.newInstance(bundle.getString("url_web"), null, null, false, false))
					.add(R.id.live_chat_container, BaseWebViewFragment.newInstance(bundle.getString("url_chat"), null, null, false, false))
					.commit();
		}

		// A room without an id has nothing to report under.
		LoginEntity entity = app.getLoginEntity();
		HashMap<String, Object> external = PlayerLiveLog.getExternalXml(entity.stuid, entity.uname, entity.idnum,
				"", rid, rid, entity.fenyuan, "", "", "", "", app.getDeviceId_2(), BaseConstant.APPID_YCYH, BaseConstant.getAppNetwork(), "");
		if (external != null) {
			live_log = new PlayerLiveLog();
			live_log.init(entity.stuid, entity.fenyuan, "", rid, title, 0, 0, 100, "", 0, 0, external, this);
			live_log.init_live(UUID.randomUUID().toString(), entity.stuid, entity.uname, rid, rid);
			live_log.start();
			// The first report marks the session as new before the two-minute timer takes over.
			live_log.report(PlayerLiveLog.LEARNING_STATUS_NEW, 0, 0);
			handler.postDelayed(runnable, 1000 * 60 * 2);
		}
	}

	@Override
	public void onResume() {
		// On first launch this follows onCreate, which has already called start.
		super.onResume();
		if (live_log != null)
			live_log.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping here and starting in onResume keeps time spent away from the room out of the
		// count.
		if (live_log != null)
			live_log.stop();
	}

	@Override
	public void onDestroy() {
		if (live_log != null) {
			// The timer is removed before the completed report, so no learning report follows it,
			// and free comes last.
			handler.removeCallbacks(runnable);
			live_log.report(PlayerLiveLog.LEARNING_STATUS_COMPLETED, 0, 0);
			live_log.free();
		}
		super.onDestroy();
	}
}
