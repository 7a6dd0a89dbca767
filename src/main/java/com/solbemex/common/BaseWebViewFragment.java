/*
 * Hosts one web page. onCreate reads the arguments and onCreateView builds and configures the
 * WebView, wires in the bridge and chrome client, and then loads pending data, inline content or
 * the url, in that priority. The bridge and chrome client call back into the public methods here
 * to navigate, ask for permissions and launch native screens. Permission results answer the
 * pending web permission request or geolocation callback held in the public fields, and activity
 * results are passed on to the bridge and the chrome client.
 */
package com.solbemex.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alvilix.mlearning.R;
import com.alvilix.speech.SpeechRecognizeActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.pelrinex.livescenes.scenes.LiveCloudClassSceneActivity;
import com.pelrinex.livescenes.scenes.LiveStreamerSceneActivity;
import com.solbemex.ycpx.YcpxPhotoActivity;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One web page: a BridgeWebView whose page reaches the app through BaseWebViewBridge (the JS object
 * JS_OBJECT_NAME) and whose dialogs, file chooser, permission prompts and full-screen video go
 * through BaseWebChromeClient. Loads a url (POSTing the page param as the form field "param" when
 * one is given), or inline content.
 */
public class BaseWebViewFragment extends Fragment {

    /**
     * Script on the page reaches the bridge as the window object with this name.
     */
    public static final String JS_OBJECT_NAME = "mlearning";

    /**
     * These request codes let onRequestPermissionsResult tell media and location answers apart.
     * Any other code goes to super.
     */
    public static final int REQUEST_CODE_PERMISSION_MEDIA = 48;
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 80;

    /**
     * Set from the "ishome" argument in onCreate.
     */
    public boolean ishomepage = false;
    public BridgeWebView webView;
    public FrameLayout flVideoContainer;
    /**
     * Holds the page's pending media request until the permission result grants or denies it, then
     * it is cleared.
     */
    public PermissionRequest permission_request;
    /**
     * Held with geo_origin until the location permission result answers the page, then both are
     * cleared.
     */
    public GeolocationPermissions.Callback geo_callback;
    public String geo_origin;

    private String pageUrl;
    private String pageParam;
    private String pageReferer;
    private String pageContent;
    /**
     * Holds inline html passed to loadData before the view exists. onCreateView replays it ahead
     * of content or url.
     */
    private String pendingBaseUrl;
    private String pendingData;

    private BaseWebViewBridge bridge;
    private BaseWebChromeClient chromeClient;
    /**
     * Posts work from other threads to the UI thread for runOnMain.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static BaseWebViewFragment newInstance(String url, String postParam, String referer, boolean refreshToken, boolean isHome) {
        BaseWebViewFragment fragment = new BaseWebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("param", postParam);
        args.putString("referer", referer);
        args.putBoolean("refreshtoken", refreshToken);
        args.putBoolean("ishome", isHome);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The content argument takes priority over any url in onCreateView. With a null url, pageParam
     * is only handed to the bridge and is never posted.
     */
    public static BaseWebViewFragment newInstanceWithContent(String content, String pageParam, boolean refreshToken, boolean isHome) {
        BaseWebViewFragment fragment = newInstance(null, pageParam, null, refreshToken, isHome);
        fragment.getArguments().putString("content", content);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, every field stays null, and onCreateView then loads nothing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        pageUrl = args.getString("url");
        pageParam = args.getString("param");
        pageReferer = args.getString("referer");
        pageContent = args.getString("content");
        ishomepage = args.getBoolean("ishome", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.common_webview_fragment, container, false);
        webView = (BridgeWebView) root.findViewById(R.id.common_webview);
        flVideoContainer = (FrameLayout) root.findViewById(R.id.common_video_container);

        // This switch is static, so it applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(BaseConstant.DEBUG_WEBVIEW);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setGeolocationEnabled(true);
        // Lets page media start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        bridge = new BaseWebViewBridge(this, pageParam);
        // The bridge gets the view first, and the interface is added before any load, because a
        // JavaScript interface only appears on pages loaded after it is added.
        bridge.setWebView(webView);
        webView.addJavascriptInterface(bridge, JS_OBJECT_NAME);
        // Passes false for pages that isGeoPage matches and true for all others.
        chromeClient = new BaseWebChromeClient(this, !isGeoPage(pageUrl));
        webView.setWebChromeClient(chromeClient);

        // Data from an earlier loadData overrides the arguments. When there is no data, content or
        // url, the view stays empty.
        if (pendingData != null) {
            loadData(pendingBaseUrl, pendingData);
        } else if (pageContent != null) {
            webView.loadDataWithBaseURL(null, pageContent, "text/html", "utf-8", null);
        } else if (pageUrl != null) {
            openPage(pageUrl);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Releases the WebView when the view goes. A later onCreateView builds and loads a new
            // one.
            webView.destroy();
        }
        super.onDestroyView();
    }

    /** Pages under one of BaseConstant.URL_LIST_GEO ("|"-separated) ask for location at run time. */
    private static boolean isGeoPage(String url) {
        if (url == null) {
            return false;
        }
        for (String prefix : BaseConstant.URL_LIST_GEO.split("\\|")) {
            if (!prefix.isEmpty() && url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private void openPage(String url) {
        // "blank" maps to about:blank. Any other url is passed through the login entity's
        // replaceUrl.
        url = "blank".equals(url) ? "about:blank" : BaseApplication.getInstance().getLoginEntity().replaceUrl(url);
        if (pageParam != null) {
            try {
                // Posts a form body. For example, pageParam {"a":1} becomes
                // param=%7B%22a%22%3A1%7D. When a param is present, the referer is ignored.
                webView.postUrl(url, ("param=" + URLEncoder.encode(pageParam, "UTF-8")).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (pageReferer != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", pageReferer);
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    private void runOnMain(Runnable r) {
        // WebView calls must run on the UI thread, so calls from other threads are posted there
        // instead of run directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /** Shows url in this page (the bridge's redirectPage calls it off the UI thread). */
    public void loadUrl(final String url) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // url is recorded even before the view exists. onCreateView then opens it through
                // openPage, unless pending data or content comes first.
                pageUrl = url;
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    public void reloadUrl() {
        if (webView != null) {
            webView.reload();
        }
    }

    /** Shows inline html with the given base url; kept until the view exists. */
    public void loadData(String baseUrl, String data) {
        // Before the view exists, only the last call is kept.
        if (webView == null) {
            pendingBaseUrl = baseUrl;
            pendingData = data;
            return;
        }
        // Clearing the pending data means a later onCreateView loads the arguments again instead
        // of replaying this html.
        pendingData = null;
        webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
    }

    /** Back goes back in the page's history first; false when there is none. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key with page history is consumed. In every other case false leaves the
        // key to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Turns the screen between portrait and landscape (full-screen video). */
    public void fullScreen() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Landscape is chosen only from portrait. Any other orientation value switches to
        // portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** The page asks for the location permission (callFunction system/requestPermission). */
    public void requestPermissionLocation(String param) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // If the permission is already granted, a fix starts at once. Otherwise the answer
                // arrives in onRequestPermissionsResult with REQUEST_CODE_PERMISSION_LOCATION.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    init_gps();
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_LOCATION);
                }
            }
        });
    }

    /** Starts a location fix so that the page's geolocation answers without waiting. */
    public void init_gps() {
        // Needs the fragment to be attached, because it uses getContext.
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            // Each enabled provider gets one single update, and the listener ignores the fix.
            // Without the permission, the SecurityException is caught and only logged.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestSingleUpdate(provider, new LocationListener() {
                        @Override
                        public void onLocationChanged(android.location.Location location) {
                        }
                    }, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /** Stores whether location may be asked for again (the State preference PERMISSION_POSITION). */
    public void updateFetchPermission(boolean usePermission) {
        SharedPreferences state = getContext().getSharedPreferences("State", Context.MODE_PRIVATE);
        // Stores 1 for granted and 0 for refused. commit writes synchronously.
        state.edit().putInt("PERMISSION_POSITION", usePermission ? 1 : 0).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission counts as granted only if there is at least one result and every result
        // is granted. For example, [GRANTED, DENIED] gives false, and an empty array from an
        // interrupted request gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == REQUEST_CODE_PERMISSION_MEDIA) {
            if (permission_request != null) {
                if (granted) {
                    // Grants every resource the page asked for. Clearing the field afterwards
                    // keeps a later result from answering the same request twice.
                    permission_request.grant(permission_request.getResources());
                } else {
                    permission_request.deny();
                }
                permission_request = null;
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            // The choice is stored and a fix is started before the page's geolocation prompt is
            // answered.
            updateFetchPermission(granted);
            if (granted) {
                init_gps();
            }
            if (geo_callback != null) {
                // The third argument, true, asks the WebView to retain this answer for the origin.
                geo_callback.invoke(geo_origin, granted, true);
                geo_callback = null;
                geo_origin = null;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both handlers, the bridge first, whichever one the request belongs
        // to.
        if (bridge != null) {
            bridge.onActivityResult(requestCode, resultCode, data);
        }
        if (chromeClient != null) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** cpoc/uploadImage: both params are JSON objects of YcpxPhotoActivity's extras, the second wins. */
    public void startupUploadImage(String param, String settings) {
        Intent intent = new Intent(getActivity(), YcpxPhotoActivity.class);
        putPhotoExtras(intent, param);
        // putExtra replaces an extra with the same key, so a key in settings overrides the same
        // key in param.
        putPhotoExtras(intent, settings);
        startActivity(intent);
    }

    /** The bridge's uploadImage: settingString is a JSON object of the photo screen's other extras. */
    public void startupUploadImage(String uploadUrl, int maxWidth, int maxHeight, String imgControlID,
                                   String imgFilename, String settingString) {
        Intent intent = new Intent(getActivity(), YcpxPhotoActivity.class);
        intent.putExtra("url_upload", uploadUrl);
        intent.putExtra("width", maxWidth);
        intent.putExtra("height", maxHeight);
        intent.putExtra("id", imgControlID);
        // settingString is applied last, so its "width", "height" or "id" keys replace the values
        // set above. For example, {"width":800} overrides maxWidth.
        putPhotoExtras(intent, settingString);
        startActivity(intent);
    }

    private static void putPhotoExtras(Intent intent, String json) {
        // A null or empty string adds nothing.
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // These three keys are put as ints and all other keys as strings. A value that
                // cannot be converted throws, which stops the loop, but the extras already put
                // stay on the intent.
                if ("style".equals(key) || "width".equals(key) || "height".equals(key)) {
                    intent.putExtra(key, object.getInt(key));
                } else {
                    intent.putExtra(key, object.getString(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startupLiveCloudClassScene(String param, String settings) {
        // Hands the page's raw param and settings strings through to the scene's launch.
        LiveCloudClassSceneActivity.launch(getActivity(), param, settings);
    }

    public void startupLiveStreamer(String param, String settings) {
        LiveStreamerSceneActivity.launch(getActivity(), param, settings);
    }

    public void startupFileFlashRecognize(String param, String settings) {
        SpeechRecognizeActivity.startup(this, SpeechRecognizeActivity.MODE_FILE_FLASH);
    }

    public void startupRealTimeAudioRecord(String param, String settings) {
        SpeechRecognizeActivity.startup(this, SpeechRecognizeActivity.MODE_REAL_TIME);
    }

    public void startupOneSentenceRecognize(String param, String settings) {
        SpeechRecognizeActivity.startup(this, SpeechRecognizeActivity.MODE_ONE_SENTENCE);
    }
}
