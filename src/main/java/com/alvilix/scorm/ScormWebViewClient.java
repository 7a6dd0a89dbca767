/*
 * Handles navigation for the courseware's ScormWebView, which PlayerWebActivity.onCreateView
 * builds with this client. Page start and finish are passed on to the view through
 * notifyPageStarted and notifyPageFinished. URL loading is cancelled for a few special schemes and
 * for taps on email links; other URLs load in the view.
 */
package com.alvilix.scorm;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvilix.player.PlayerWebActivity;

public class ScormWebViewClient extends WebViewClient {
	public PlayerWebActivity activity;
	public ScormWebViewClient(PlayerWebActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Prefix test only; "vnd." matches any URL that begins with those four characters.
	 */
	public final boolean isSpecialScheme(String url) {
		return url.startsWith("vnd.") 
				|| url.startsWith("rtsp://") 
				|| url.startsWith("itms://")
				 || url.startsWith("itpc://") ;
	}
	
	@Override
    public void onPageFinished(WebView view, String url) {
        ((ScormWebView)view).notifyPageFinished();
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        ((ScormWebView)view).notifyPageStarted();
        super.onPageStarted(view, url, favicon);
    }
    
    @Override 
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true cancels the load, and nothing else opens the URL.
        if (isSpecialScheme(url)) {
            return true;
            }
        // This tests what the user last touched, not the URL, so tapping an email link cancels the
        // navigation it starts.
        if (view.getHitTestResult().getType() == WebView.HitTestResult.EMAIL_TYPE) {
        	return true;
        }
        // False lets the web view load the URL itself.
        return false;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        return;
    }
}
