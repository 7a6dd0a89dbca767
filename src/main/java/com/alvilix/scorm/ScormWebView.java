package com.alvilix.scorm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * The web view that SCORM courseware runs in (PlayerWebActivity puts it in place of the web
 * fragment's BridgeWebView): its pages find the SCORM 1.2 runtime as the JavaScript object "API"
 * (a ScormApi), and a ScormWebViewClient tells it when a page starts and finishes loading.
 */
public class ScormWebView extends BridgeWebView {
	public ScormApi api = new ScormApi();

	public ScormWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(api, "API");
	}

	/** A new page starts a new SCORM session, so the last error is cleared. */
	public void notifyPageStarted() {
		api.errorCode = 0;
	}

	/** The API keeps answering the loaded page until the next page starts. */
	public void notifyPageFinished() {
	}
}
