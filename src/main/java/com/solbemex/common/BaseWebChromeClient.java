/*
 * Replaces the WebView's JavaScript alert, confirm and prompt with native dialogs that cannot be
 * dismissed, turns file-input requests into camera or album launches, and brokers page requests
 * for camera, microphone and location against Android runtime permissions. A file chooser call
 * first stores the page's callback and, for camera use, a target imageUri; JavaCameraUtil then
 * reports back through activityResultListener, and onActivityResult hands the chosen URIs to
 * whichever callback is pending and clears it. Runtime permission requests go to the hosting
 * fragment, with the pending request or geolocation callback stored on it. Full-screen video swaps
 * the fragment's web view for its video container.
 */
package com.solbemex.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import cn.gartarel.lib_activityresult.bean.Result;
import cn.gartarel.lib_activityresult.listener.ActivityResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state that links a chooser launch to its later result: the pending callbacks, the
 * prepared imageUri and the chosen mode.
 */
public class BaseWebChromeClient extends WebChromeClient {

    /**
     * Supplies permission requests, the GPS and full-screen hooks, and the web view and video
     * container that get swapped for custom views.
     */
    public BaseWebViewFragment fragment;
    /**
     * Taken from fragment.getContext() once in the constructor and cast to Activity for every
     * camera or album launch.
     */
    public Context context;
    // true: plain geolocation prompt; false: runtime location permission flow via the fragment
    public boolean geoPromptEnabled = true;
    /**
     * Set while the location explanation dialog is open, so any further geolocation prompt in that
     * time is denied at once instead of opening a second dialog.
     */
    public boolean geoPending = false;

    /**
     * Single-URI callback set by openFileChooser; onActivityResult and onFailed clear it after
     * delivering a value.
     */
    public ValueCallback<Uri> mUploadMessage;

    /**
     * Target URI prepared before each camera or album launch; it becomes the result when the
     * returned intent carries no data, which is the case when the camera wrote straight to this
     * URI.
     */
    public Uri imageUri;

    public CustomViewCallback mCallback;

    /**
     * Multi-URI callback set by onShowFileChooser; every dispatch checks it before mUploadMessage,
     * so it wins if both are set.
     */
    public ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * Chooser modes picked from the page's accept types and acted on by launchFileChooser.
     */
    public static final int MODE_CAMERA_OR_ALBUM = 0;
    public static final int MODE_CAMERA = 1;
    public static final int MODE_VIDEO = 2;

    public int chooserMode = MODE_CAMERA_OR_ALBUM;

    /**
     * Shared by every launch below: success forwards to onActivityResult, while failure sends null
     * to the pending callback so the page's file input is released, then clears both callbacks.
     */
    public ActivityResultListener activityResultListener =
            new ActivityResultListener() {
                @Override
                public void onSuccess(Result result) {
                    onActivityResult(result.getRequestCode(), result.getResponseCode(), result.getData());
                }

                @Override
                public void onFailed(Result result) {
                    if (mUploadCallbackAboveL != null) {
                        mUploadCallbackAboveL.onReceiveValue(null);
                    } else if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                    }
                    mUploadCallbackAboveL = null;
                    mUploadMessage = null;
                }
            };

    /**
     * Prepares imageUri as well, since a pick that returns no data falls back to it.
     */
    public final void openAlbum(boolean video) {

        imageUri = video ? JavaCameraUtil.getVideoPathUri(context) : JavaCameraUtil.getImagePathUri(context);
        JavaCameraUtil.startAlbum((Activity) context, activityResultListener, video);
    }

    /**
     * The camera saves to imageUri, which is why the result handlers deliver imageUri when the
     * intent has no data.
     */
    public final void openCamera() {

        imageUri = JavaCameraUtil.getImagePathUri(context);
        JavaCameraUtil.startCamera((Activity) context, imageUri, activityResultListener);
    }

    /**
     * Also sets imageUri first, because the camera side of this launch writes there.
     */
    public final void openCameraAndAlbum(boolean video) {
        imageUri = video ? JavaCameraUtil.getVideoPathUri(context) : JavaCameraUtil.getImagePathUri(context);
        JavaCameraUtil.startCameraAndAlbum((Activity) context, imageUri, activityResultListener, video);
    }


    /**
     * Starts a video capture through JavaCameraUtil, with results going to the same listener as
     * the other launches.
     */
    public final void openVideoRecorder() {
        JavaCameraUtil.startVideo((Activity) context, 10, activityResultListener);
    }


    /**
     * MODE_VIDEO opens the album in video mode, not the recorder. Any value other than the video
     * and camera modes falls through to the image camera-or-album launch.
     */
    public final void launchFileChooser(int chooserMode) {

        switch (chooserMode) {
            case MODE_VIDEO:
                openAlbum(true);
                break;

            case MODE_CAMERA:
                openCamera();
                break;

            case MODE_CAMERA_OR_ALBUM:
            default:
                openCameraAndAlbum(false);
                break;
        }
    }

    /**
     * Runs after every launch. It returns early when no callback is pending and otherwise delivers
     * to the multi-URI callback first, then to the single-URI one.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

        if (mUploadMessage == null && mUploadCallbackAboveL == null) return;

        // Null both when the activity returned no intent and when the result code is not
        // RESULT_OK.
        Uri result = (intent == null || responseCode != Activity.RESULT_OK) ? null : intent.getData();
        if (mUploadCallbackAboveL != null) {
            // The multi-URI path reads the raw intent itself because it must also handle clip data
            // with several items.
            onActivityResultAboveL(requestCode, responseCode, intent);
        } else if (mUploadMessage != null) {
            if (result != null) {

                // The returned content URI is resolved to a file path and wrapped again as a
                // FileProvider URI before it reaches the page.
                String path = MediaUtility.getPath(context, result);
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    Uri uri = FileProvider7.getUriForFile(context, file);
                    mUploadMessage.onReceiveValue(uri);
                }

            } else {
                // Reached when result is null, which also covers a non-OK result code, so the
                // prepared imageUri is delivered in that case too.
                mUploadMessage.onReceiveValue(imageUri);
            }

            mUploadMessage = null;
        }
    }

    /**
     * Any result code other than RESULT_OK leaves results null, and the page receives null. An OK
     * intent with neither data nor clip data means the camera wrote to imageUri, so imageUri is
     * the single result.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (intent == null || (intent.getData() == null && intent.getClipData() == null)) {

                results = new Uri[]{imageUri};

            } else {

                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();

                // A multi-select fills one slot per clip item, e.g. three picked images give a
                // three-element array.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }

                // When the intent also has a data string, it replaces the clip array: two clip
                // items plus a data URI give a one-element array holding only the data URI.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        // Non-null here because onActivityResult only calls this method when the callback is set;
        // clearing it afterwards lets the next chooser start fresh.
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    /**
     * Context is read only here, and Fragment.getContext() is null before attachment, so the
     * fragment must be attached when this client is built.
     */
    public BaseWebChromeClient(BaseWebViewFragment fragment, boolean geo){
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.geoPromptEnabled = geo;
    }

    /**
     * Returning true tells the WebView the app shows the dialog itself; the page stays blocked
     * until result.confirm() runs.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        BaseWebViewEntity parseEntity = null;
        // messages with this prefix carry a JSON dialog description
        if (message != null && message.startsWith("###SCENIX###")) {
            // Strips the 12-character prefix and parses the rest; if parsing yields null, the
            // default dialog shows the whole message, prefix included.
            parseEntity = BaseWebViewEntity.CreateFromJsonString(message.substring(12));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        if (parseEntity != null) {
            String title = "";
            // The entity's title must be non-null here; an empty title becomes null so no title is
            // set on the dialog.
            if (parseEntity.title.isEmpty()) {
                title = null;
            } else {
                title = parseEntity.title;
            }
            builder.setTitle(title);
            builder.setMessage(parseEntity.message);
            builder.setPositiveButton(parseEntity.positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
        } else {
            builder.setTitle("对话框");
            builder.setMessage(message);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
        }

        // Consuming every key, Back included, together with setCancelable(false), leaves the
        // button as the only way to close, so the JsResult is always resolved.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        Dialog mDialog = builder.create();
        mDialog.setCancelable(false);
        mDialog.show();

        return true;
    }

    /**
     * Delegates unchanged to WebChromeClient.
     */
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return super.onJsBeforeUnload(view, url, message, result);
    }

    /**
     * Same prefix parsing and locked dialog as onJsAlert, with a second button that calls
     * result.cancel(), which makes the page's confirm() return false.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        BaseWebViewEntity parseEntity = null;
        if (message != null && message.startsWith("###SCENIX###")) {
            parseEntity = BaseWebViewEntity.CreateFromJsonString(message.substring(12));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        if (parseEntity != null) {
            String title = "";
            if (parseEntity.title.isEmpty()) {
                title = null;
            } else {
                title = parseEntity.title;
            }
            builder.setTitle(title);
            builder.setMessage(parseEntity.message);
            builder.setNegativeButton(parseEntity.negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });

            builder.setPositiveButton(parseEntity.positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
        } else {
            builder.setTitle("对话框");
            builder.setMessage(message);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        Dialog mDialog = builder.create();
        mDialog.setCancelable(false);
        mDialog.show();
        return true;

    }

    /**
     * Adds a single-line EditText prefilled from the entity's defaultvalue or from the page's
     * defaultValue; confirming returns its current text to the page, cancelling returns nothing.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        BaseWebViewEntity parseEntity = null;
        if (message != null && message.startsWith("###SCENIX###")) {
            parseEntity = BaseWebViewEntity.CreateFromJsonString(message.substring(12));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        android.widget.EditText editText = new android.widget.EditText(view.getContext());
        if (parseEntity != null) {
            String title = "";
            if (parseEntity.title.isEmpty()) {
                title = null;
            } else {
                title = parseEntity.title;
            }
            builder.setTitle(title);
            builder.setMessage(parseEntity.message);
            editText.setSingleLine();
            editText.setText(parseEntity.defaultvalue);
            builder.setView(editText);
            builder.setNegativeButton(parseEntity.negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            builder.setPositiveButton(parseEntity.positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm(editText.getText().toString());
                }
            });
        } else {
            builder.setTitle("对话框");
            builder.setMessage(message);
            editText.setSingleLine();
            editText.setText(defaultValue);
            builder.setView(editText);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm(editText.getText().toString());
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
        }

        // Swallows all keys for the same reason as in onJsAlert: the prompt must end through one
        // of its buttons.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }

        });

        Dialog mDialog = builder.create();
        mDialog.setCancelable(false);
        mDialog.show();
        return true;

    }

    /**
     * Collects the Android permissions still missing for the requested capture resources, e.g.
     * audio and video requested with the microphone already granted gives only CAMERA. Other
     * resource types add nothing, so a request for only those goes straight to the in-app dialog.
     */
    @Override
    public void onPermissionRequest(PermissionRequest permission_request) {

      try {
          List<String> permission = new ArrayList<String>();
          String[] resources = permission_request.getResources();
          for (int i = 0; i < resources.length; i++) {
              if (resources[i].equalsIgnoreCase(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                  int microphonePermission = ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO);
                  if (microphonePermission != PackageManager.PERMISSION_GRANTED) {
                      permission.add(Manifest.permission.RECORD_AUDIO);
                  }
              }

              if (resources[i].equalsIgnoreCase(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                  int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
                  if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                      permission.add(Manifest.permission.CAMERA);
                  }
              }
          }

          // With nothing missing, the user still confirms per origin through the dialog before
          // anything is granted.
          if(permission.size() == 0){
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  confirmPermissionRequest(permission_request);
              }
          }
          else {
              String [] permissions = permission.toArray(new String[permission.size()]);
              // The request is stored on the fragment together with the media request code,
              // because the runtime permission answer arrives there.
              fragment.permission_request = permission_request;
              fragment.requestPermissions(permissions, BaseWebViewFragment.REQUEST_CODE_PERMISSION_MEDIA);
          }

      } catch (Exception e) {
          // Any exception while checking denies the request so the page is not left waiting.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              permission_request.deny();
          }
      }

  }

    /**
     * Grants every resource the page asked for, or denies the request. The dialog cannot be
     * cancelled, so one of the two always runs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void confirmPermissionRequest(final PermissionRequest permission_request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("权限申请");
        builder.setMessage(permission_request.getOrigin() + " 请求使用您的摄像头或麦克风，是否允许？");
        builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                permission_request.grant(permission_request.getResources());
            }
        });
        builder.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                permission_request.deny();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * This override and the three after it delegate unchanged to WebChromeClient.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {

        super.onReceivedTitle(view, title);
    }

    @Override
    public void onRequestFocus(WebView view) {
        super.onRequestFocus(view);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        mUploadCallbackAboveL = filePathCallback;
        chooserMode = MODE_CAMERA_OR_ALBUM;
        if (fileChooserParams != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null && acceptTypes.length > 0) {
                for (int i = 0; i < acceptTypes.length; i++) {
                    // Matching uses contains, so only the literal wildcard strings count;
                    // "image/png" matches neither branch.
                    if (acceptTypes[i].contains("video/*")) {
                        chooserMode = MODE_VIDEO;
                        break;
                    } else if (acceptTypes[i].contains("image/*") && fileChooserParams.isCaptureEnabled()) {
                        chooserMode = MODE_CAMERA;
                        break;
                    }
                }
            }
        }

        launchFileChooser(chooserMode);
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        chooserMode = MODE_CAMERA_OR_ALBUM;
        if ("image/*".equals(acceptType)) {
            chooserMode = MODE_CAMERA;
            if (TextUtils.isEmpty(capture) || "filesystem".equals(capture)) {
                chooserMode = MODE_CAMERA_OR_ALBUM;
            }

        } else if ("video/*".equals(acceptType)) {
            chooserMode = MODE_VIDEO;
        }
        launchFileChooser(chooserMode);

    }

    /**
     * Delegates unchanged to WebChromeClient, as do the next two overrides.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onCloseWindow(android.webkit.WebView view) {
        super.onCloseWindow(view);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {

        super.onGeolocationPermissionsHidePrompt();
    }

    /**
     * With geoPromptEnabled false, the real location permission decides. When it is already
     * granted, GPS starts and the origin is allowed with retain true; otherwise an explanation
     * dialog either hands the request to the fragment or denies and retains that denial.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

        if (!geoPromptEnabled) {
            if (geoPending) {
                // Denies without retaining, so the origin can be asked again once the open dialog
                // is resolved.
                callback.invoke(origin, false, false);
                return;
            }

            try {
                List<String> permission = new ArrayList<String>();

                int finePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                if (finePermission != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                if(permission.size() == 0){
                    // GPS is started before the page is told it may use location.
                    fragment.init_gps();
                    callback.invoke(origin, true, true);
                }
                else {
                    geoPending = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("权限申请");
                    builder.setMessage("本页面需要获取您的精确位置信息，请允许获取定位权限！");

                    builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String[] permissions = permission.toArray(new String[permission.size()]);
                            // Callback and origin go to the fragment, because the runtime
                            // permission answer arrives there under the location request code.
                            fragment.geo_callback = callback;
                            fragment.geo_origin = origin;
                            fragment.requestPermissions(permissions, BaseWebViewFragment.REQUEST_CODE_PERMISSION_LOCATION);
                            // Cleared as soon as the system request is issued, not when its answer
                            // arrives.
                            geoPending = false;
                        }
                    });

                    builder.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            fragment.updateFetchPermission(false);
                            // Retain true makes the WebView remember the denial for this origin
                            // instead of prompting again.
                            callback.invoke(origin, false, true);
                            geoPending = false;
                        }
                    });

                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                }

            } catch (Exception e) {
                // A failure while checking permissions denies and retains, as the refuse button
                // does.
                callback.invoke(origin, false, true);
            }

            return;
        }

        // Prompt-only mode: the answer is never retained, so the user is asked on every request.
        // Unlike the other dialogs here, this one stays cancelable.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("权限申请");
        builder.setMessage("本页面需要获取您的精确位置信息，请允许获取定位权限！").setCancelable(true);

        builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.invoke(origin, true, false);
            }
        });

        builder.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.invoke(origin, false, false);
            }
        });

        builder.create().show();
    }

    /**
     * Undoes onShowCustomView: the web view returns, the container hides, and removeAllViews drops
     * the player view added there. It calls the same fragment.fullScreen() as the show path.
     */
    @Override
    public void onHideCustomView() {


        fragment.fullScreen();
        fragment.webView.setVisibility(View.VISIBLE);
        fragment.flVideoContainer.setVisibility(View.GONE);
        fragment.flVideoContainer.removeAllViews();

        super.onHideCustomView();
    }

    /**
     * Hides the web view and places the page's full-screen view in the fragment's video container,
     * keeping the callback in mCallback.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {


        fragment.fullScreen();
        fragment.webView.setVisibility(View.GONE);
        fragment.flVideoContainer.setVisibility(View.VISIBLE);
        fragment.flVideoContainer.addView(view);
        mCallback = callback;

        super.onShowCustomView(view, callback);
    }
}
