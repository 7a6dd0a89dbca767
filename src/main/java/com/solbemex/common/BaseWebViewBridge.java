/*
 * Exposes native app features to the JavaScript of a BridgeWebView page: page navigation,
 * key-value storage, encryption helpers, device and login details, barcode scanning, image
 * cropping, the course and live players, and unbinding. The page calls the @JavascriptInterface
 * methods on the WebView's background bridge thread, not the UI thread. Most methods forward to
 * the owning BaseWebViewFragment or start an activity under one of the request codes. The fragment
 * must pass its onActivityResult calls on to this class, which sends results back to the page
 * through webView.callHandler. For that reason setWebView must run before any result arrives. The
 * photo paths, page parameter and back URL belong to one instance, while mapParameters is shared
 * by all instances.
 */
package com.solbemex.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.solbemex.login.LoginEntity;
import com.solbemex.ycpx.YcpxBarcodeActivity;
import com.solbemex.ycpx.YcpxCourseDetailActivity;
import com.solbemex.ycpx.YcpxCourseEntity;
import com.solbemex.ycpx.YcpxLiveActivity;
import com.solbemex.ycpx.YcpxSettingsActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.player.PlayerHelper;
import com.alvilix.utility.CropActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebViewBridge
{
	/**
	 * Owning fragment; it supplies the Activity for intents and issues startActivityForResult, so
	 * results come back through onActivityResult.
	 */
	private BaseWebViewFragment	fragment = null;
	/**
	 * Parameter given to the page at creation; getPageParam returns it and redirectPage replaces
	 * it.
	 */
	private String	pageParam = null;
	/**
	 * Value the page stores and reads back through setBackUrl and getBackUrl; nothing else in this
	 * class reads it.
	 */
	private String	backUrl = null;
	private BridgeWebView	webView = null;
	/**
	 * Used by openCourse to open the course player.
	 */
	public PlayerHelper	playerHelper = new PlayerHelper();
	
	/**
	 * Static, so a value set through one page's bridge can be read by every other page's bridge
	 * for as long as the process lives.
	 */
	public static Map<String, String>	mapParameters = new HashMap<String, String>();

    /**
     * Each request code selects a branch in onActivityResult: RESULT goes to onPageClose, PHOTO to
     * onFetchPhoto, SCAN to onFetchQRCode and SPEECH to onFetchSpeechContent.
     */
    public static final int REQUEST_CODE_RESULT = 1024;
    public static final int REQUEST_CODE_PHOTO = 1025;
    public static final int REQUEST_CODE_SCAN = 1026;
    public static final int REQUEST_CODE_SPEECH = 1027;
    public static final int REQUEST_CODE_PERMISSION = 1030;
    
    /**
     * Returned to the page by getInterfaceVersion.
     */
    public static final int INTERFACE_VERSION = 28;

	public BaseWebViewBridge(BaseWebViewFragment fragment, String pageParam)
	{
		super();
		
		this.fragment = fragment;
		this.pageParam = pageParam;
		
	}
	
	/**
	 * Starts the activity named by cn in a new task and adds flag as a "flag" extra when it is
	 * non-null. A package that is not installed only triggers a toast, and the launch below is
	 * still attempted. Any exception from that launch becomes a second toast instead of
	 * propagating.
	 */
	private void startupApp(ComponentName cn, String flag){
		Activity activity = fragment.getActivity();

		if (cn != null)
		{
			try
			{
				// Throws NameNotFoundException when the package is absent; the result is used only
				// to warn the user.
				activity.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Toast.makeText(activity, "没有安装", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			try
			{
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(cn);
				
				if (flag != null)
				{
					Bundle bundle = new Bundle();
					bundle.putString("flag", flag);
					intent.putExtras(bundle);
				}
				
				activity.startActivity(intent);
				
			}
			catch (Exception ex)
			{
				Toast.makeText(activity, "启动异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Set by the SmartCropper actions in control, read back as data URLs by getPhotoBase and
	 * getPhotoCorp, and reset to null by clearPhoto.
	 */
	private String	photo_name = "";
	private File	file_base = null;
	private File	file_corp = null;

	/**
	 * Dispatches first on function and then on param1, both compared case-insensitively, and
	 * forwards param2 and param3 to the matching fragment method. Any other combination is
	 * ignored. For example, ("speech", "OneSentenceRecognize", a, b) calls
	 * fragment.startupOneSentenceRecognize(a, b).
	 */
	@JavascriptInterface
	public void callFunction(String function, String param1, String param2, String param3) {
		if("system".equalsIgnoreCase(function)) {
			if("requestPermission".equalsIgnoreCase(param1)) {
				fragment.requestPermissionLocation(param2);
			} else if ("loginCompleted".equalsIgnoreCase(param1)) {
				BaseApplication.getInstance().loginCompleted(fragment.getActivity(), param2);
			}
		} else if("cpoc".equalsIgnoreCase(function)) {
			if("uploadImage".equalsIgnoreCase(param1)) {
				fragment.startupUploadImage(param2, param3);
			}
      } else if("live".equalsIgnoreCase(function)) {
          if("CloudClassScene".equalsIgnoreCase(param1)) {
              fragment.startupLiveCloudClassScene(param2, param3);
          } else if("LiveStreamer".equalsIgnoreCase(param1)) {
              fragment.startupLiveStreamer(param2, param3);
          }
      } else if("speech".equalsIgnoreCase(function)) {
			if("FileFlashRecognize".equalsIgnoreCase(param1)) {
				fragment.startupFileFlashRecognize(param2, param3);
			} else if("RealTimeAudioRecord".equalsIgnoreCase(param1)) {
				fragment.startupRealTimeAudioRecord(param2, param3);
			} else if("OneSentenceRecognize".equalsIgnoreCase(param1)) {
				fragment.startupOneSentenceRecognize(param2, param3);
			}
		}
    }
	
	/**
	 * Does nothing on the home page. Otherwise it finishes the activity with RESULT_OK and puts
	 * param in the "result" extra. The opening page's bridge receives that extra under
	 * REQUEST_CODE_RESULT and hands it to its onPageClose handler.
	 */
	@JavascriptInterface
	public void closePage(String param){
        if(fragment != null && fragment.ishomepage == true){
            return;
        }else{
            Activity activity = fragment.getActivity();
            Intent intent = new Intent();
            intent.putExtra("result", param);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
	}
	
	/**
	 * Only the SmartCropper module acts; any other module, any unknown action and the actions that
	 * return nothing all yield an empty string. The photo actions start CropActivity for
	 * REQUEST_CODE_PHOTO with a base file and a crop file. The page learns the cropper has
	 * finished through onFetchPhoto, then reads the files with getPhotoBase or getPhotoCorp.
	 */
	@JavascriptInterface
	public String control(String module, String action, String parameter, String settings){
		if(module.equalsIgnoreCase("polyv")){
			// 暂时没有什么需要调
		}else if(module.equalsIgnoreCase("SmartCropper")){
			if(action.equalsIgnoreCase("takePhoto")){
				// A timestamp with one-second resolution names both files, as base_<tm>.jpg and
				// corp_<tm>.jpg, so two requests within the same second reuse the same paths.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String tm = df.format(new Date());
				
				Activity activity = fragment.getActivity();
                // Both files go in the img folder of the app's external files directory and are
                // paired by the same timestamp.
                file_base = new File(activity.getExternalFilesDir("img"), "base_" + tm + ".jpg");
                file_corp = new File(activity.getExternalFilesDir("img"), "corp_" + tm + ".jpg");
                Intent it = CropActivity.getJumpIntent(activity, CropActivity.MODE_CAMERA, file_corp, file_base);
                fragment.startActivityForResult(it, REQUEST_CODE_PHOTO);
			}else if(action.equalsIgnoreCase("selectPhoto")){
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String tm = df.format(new Date());
				
				Activity activity = fragment.getActivity();
                file_base = new File(activity.getExternalFilesDir("img"), "base_" + tm + ".jpg");
                file_corp = new File(activity.getExternalFilesDir("img"), "corp_" + tm + ".jpg");
                Intent it = CropActivity.getJumpIntent(activity, CropActivity.MODE_ALBUM, file_corp, file_base);
                fragment.startActivityForResult(it, REQUEST_CODE_PHOTO);
			}else if(action.equalsIgnoreCase("selectImage")){
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String tm = df.format(new Date());
				
				Activity activity = fragment.getActivity();
                // The new paths are assigned before the parameter checks, so an error return below
                // still replaces the previous photo paths.
                file_base = new File(activity.getExternalFilesDir("img"), "base_" + tm + ".jpg");
                file_corp = new File(activity.getExternalFilesDir("img"), "corp_" + tm + ".jpg");
                if(parameter == null){
                	return "parameter error";
                }
                // The page's data URL is decoded and written as JPEG to file_base before the
                // cropper opens; a decode failure stops here with an error string.
                if(FileUtils.base64ToFile(parameter, file_base) == false){
                	return "decode base64 error";
                }
                Intent it = CropActivity.getJumpIntent(activity, 2, file_corp, file_base);
                fragment.startActivityForResult(it, REQUEST_CODE_PHOTO);
			}else if(action.equalsIgnoreCase("clearPhoto")){
                file_base = null;
                file_corp = null;
			}else if(action.equalsIgnoreCase("getPhotoBase")){
                if(file_base == null){
                	return "";
                }
                String fn = file_base.getPath();
                if(fn == null){
                	return "";
                }
                // Returns the file as a data:image/jpeg;base64 string, or an empty string if the
                // file cannot be read.
                return FileUtils.imageToBase64(fn);
			}else if(action.equalsIgnoreCase("getPhotoCorp")){
                if(file_corp == null){
                	return "";
                }
                String fn = file_corp.getPath();
                if(fn == null){
                	return "";
                }
                return FileUtils.imageToBase64(fn);
			}
		}

		return "";
	}
	
	/**
	 * Stores the value in the private "html5" preferences file. commit writes synchronously, so a
	 * loadPreferences call straight afterwards sees the new value.
	 */
	@JavascriptInterface
	public void savePreferences(String name, String value){
        BaseApplication baseApplication = BaseApplication.getInstance();
        SharedPreferences preferences = baseApplication.getSharedPreferences("html5",
                Context.MODE_PRIVATE);

        preferences.edit().putString(name, value).commit();
	}
	
	/**
	 * Returns an empty string for a name that was never saved.
	 */
	@JavascriptInterface
	public String loadPreferences(String name){
        BaseApplication baseApplication = BaseApplication.getInstance();
        SharedPreferences preferences = baseApplication.getSharedPreferences("html5",
        		Context.MODE_PRIVATE);

        return preferences.getString(name, "");
	}
	
	@JavascriptInterface
	public void setVariable(String name, String value){
		mapParameters.put(name, value);
	}
	
	/**
	 * Returns null for a name that was never set.
	 */
	@JavascriptInterface
	public String getVariable(String name){
		return mapParameters.get(name);
	}
	
	/**
	 * Reads the application-wide BaseApplication map, not the mapParameters filled by setVariable.
	 */
	@JavascriptInterface
	public String getParameter(String name){
		return BaseApplication.mapParameters.get(name);
	}
	
	/**
	 * Opens the resolved URL in a new BaseWebViewActivity under REQUEST_CODE_RESULT. The title,
	 * URL, the current page URL as referer, param and style all go in as extras. When that page
	 * closes, its result reaches this page's onPageClose handler.
	 */
	@JavascriptInterface
	public void openPage(String inUrl, String title, String param, int style){
		String url = getPageUrl();
		String sub = inUrl;

		// a root-relative path is resolved against the current page's scheme and host
		if( ! sub.startsWith("http://") && ! sub.startsWith("https://")){
			// A relative path without a leading slash is left unchanged, and so is any path when
			// the current URL is not http(s), including the empty string returned before a WebView
			// is set.
			if((url.startsWith("http://") || url.startsWith("https://")) && sub.startsWith("/")){
				int pos = url.indexOf('/', "https://".length());
				String host = "";
				if(pos > 0){
					host = url.substring(0, pos);
				}else{
					host = url;
				}
				sub = host + sub;
			}
		}
		
		Activity activity = fragment.getActivity();
		Intent intent = new Intent(activity, BaseWebViewActivity.class);
		Bundle bundle = new Bundle();

		bundle.putString("title", title);
		bundle.putString("url", sub);
		bundle.putString("referer", url);
		bundle.putString("param", param);
		bundle.putInt("style", style);

		intent.putExtras(bundle);
		
		fragment.startActivityForResult(intent, REQUEST_CODE_RESULT);
	}
	
	@JavascriptInterface
	public void redirectPage(String inUrl, String param, int style){
		String url = getPageUrl();
		String sub = inUrl;
		
		if( ! sub.startsWith("http://") && ! sub.startsWith("https://")){
			if((url.startsWith("http://") || url.startsWith("https://")) && sub.startsWith("/")){
				int pos = url.indexOf('/', "https://".length());
				String host = "";
				if(pos > 0){
					host = url.substring(0, pos);
				}else{
					host = url;
				}
				sub = host + sub;
			}
		}
		
		pageParam = param;
		
		fragment.loadUrl(sub);
	}
	
	/**
	 * Receives the fragment's activity results, and webView must already be set.
	 * REQUEST_CODE_RESULT always reports onPageClose, whatever the resultCode, with an empty
	 * string when there is no intent or no result extra. A photo result is reported only on
	 * RESULT_OK and carries no data, because the page fetches the image itself. Scan and speech
	 * results are dropped when the intent is null.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent extra){
		String result;
		if(requestCode == REQUEST_CODE_RESULT){
			if(extra == null){
                result = "";
                webView.callHandler("onPageClose", result, null);
                return;
            }
			result = extra.getStringExtra("result");
			if(result == null){
				result = "";
			}
			// 调用Handler
            webView.callHandler("onPageClose", result, null);
		}else if(requestCode == REQUEST_CODE_PHOTO && resultCode == Activity.RESULT_OK){
			result = "";
            webView.callHandler("onFetchPhoto", result, null);
		}else if(requestCode == REQUEST_CODE_SCAN){
			if(extra == null){
				return;
			}
			result = extra.getStringExtra("result");
			if(result == null){
				result = "";
			}
			// 调用Handler
            webView.callHandler("onFetchQRCode", result, null);
		}else if(requestCode == REQUEST_CODE_SPEECH){
			if(extra == null){
				return;
			}
			result = extra.getStringExtra("result");
			if(result == null){
				result = "";
			}
			// 调用Handler
            webView.callHandler("onFetchSpeechContent", result, null);
        }
    }

	/**
	 * Entry point for the page; passes an empty device id.
	 */
	@JavascriptInterface
	public void unbind(){
		unbind("");
	}
	
	/**
	 * Returns at once while an earlier request is still running, so repeated calls send only one
	 * request. The JSON from build_unbind_params is encrypted and posted as the form field param
	 * to the unbind endpoint. The completion callback logs out, restarts login and finishes the
	 * activity without checking responseCode or result.
	 */
	public void unbind(String deviceid){
		if(httpRequest.isRequesting()){
			return;
		}

		final Activity activity = fragment.getActivity();
		String strParameters = this.build_unbind_params(deviceid);

		strParameters = ServiceRequestHelper.encryptParam(strParameters, 1, 1);

		FormBody requestBody = new FormBody.Builder().add("param", strParameters).build();
		String url = BaseConstant.URL_LOGIN + "unbind";
		
		httpRequest.setTimeout(30, 30, 0);
		httpRequest.setRequestListener(activity, new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int requestCode, int responseCode, ServiceRequestResult ret, String result) {
                // 清理本地缓存
                BaseApplication baseApplication = BaseApplication.getInstance();
				baseApplication.logout();
				baseApplication.login(activity, true);
				activity.finish();
            }
        }, true);

		httpRequest.openPost(url, requestBody, 0);

	}
	
	/**
	 * Builds a JSON object with imei, appid, stuid and token from the application's device id and
	 * current login entity. Any exception yields an empty string.
	 */
	public String build_unbind_params(String deviceid) {
		JSONObject jsonParam = new JSONObject();

		BaseApplication baseApplication = BaseApplication.getInstance();

		try {
			jsonParam.put("imei", baseApplication.getDeviceId_2());
			jsonParam.put("appid", BaseConstant.APPID_YCYH);
			jsonParam.put("stuid", baseApplication.getLoginEntity().stuid);
			jsonParam.put("token", baseApplication.getLoginEntity().token);

		} catch (JSONException e) {
			e.printStackTrace();

			return "";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}

		return jsonParam.toString();
	}
	
	/**
	 * Fixed version string reported to the page.
	 */
	@JavascriptInterface
	public String getAppVersion(){
		return "3.3.2190";
	}
	
	@JavascriptInterface
	public int getAppID(){
		return BaseConstant.APPID_YCYH;
	}
	
    @JavascriptInterface
	public int getDeviceType() {
        return 1;
    }
	
	@JavascriptInterface
	public int getInterfaceVersion(){
		return INTERFACE_VERSION;
	}
	
	@JavascriptInterface
	public String getGatewayToken(){
    	BaseApplication baseApplication = BaseApplication.getInstance();
    	
        return baseApplication.getLoginEntity().uaa_token;
	}
	
	/**
	 * Returns an empty string until setWebView is called; openPage and redirectPage resolve
	 * root-relative paths against this value.
	 */
	@JavascriptInterface
	public String getPageUrl(){
		String ret = "";
		if(webView != null){
			ret = webView.getUrl();
		}
		return ret;
	}
	
	@JavascriptInterface
	public String getPageParam(){
		if(pageParam == null){
			return "";
		}else{
			return pageParam;
		}
	}
	
	/**
	 * Uses the fixed AES_JSBRIDGE key and IV constants, the same pair that decryptData passes.
	 */
	@JavascriptInterface
	public String encryptData(String content){
        return ServiceRequestHelper.encryptParam(content, BaseConstant.AES_JSBRIDGE_KEY,
        		BaseConstant.AES_JSBRIDGE_IV, 0);
	}
	
	@JavascriptInterface
    public String decryptData(String content){
        return ServiceRequestHelper.decryptParam(content, BaseConstant.AES_JSBRIDGE_KEY,
        		BaseConstant.AES_JSBRIDGE_IV);
	}
    
	/**
	 * Maps 1 and 2 to themselves and every other value to 0, and passes the result as the third
	 * argument. The second argument is inMethod unchanged. For example, inMethod 5 calls
	 * encryptParam(content, 5, 0).
	 */
	@JavascriptInterface
    public String encryptParameter(String content, int inMethod) {
    	int method;
    	
    	switch(inMethod) {
    	case 1:
    		method = 1;
    		break;
    	case 2:
    		method = 2;
    		break;
    	case 0:
    	default:
    		method = 0;
    		break;
    	}
    	return ServiceRequestHelper.encryptParam(content, inMethod, method);
    }

	/**
	 * Returns null when decryption yields null. For method 1, a ### marker found at index 6 to 9
	 * makes the result an empty string; for method 2, the range is index 11 to 19. Otherwise the
	 * decrypted text is returned, so method 1 text with ### at index 7 gives an empty string,
	 * while ### at index 4 returns the whole text.
	 */
	@JavascriptInterface
    public String decryptParameter(String content, int inMethod) {
    	String decodedUrl = ServiceRequestHelper.decryptParam(content, inMethod);
		if(decodedUrl == null){
			return null;
		}else if(inMethod == 1){
			int pos = decodedUrl.indexOf("###");
			if(pos > 5 && pos < 10){
				return "";
			}
		}else if(inMethod == 2){
			int pos = decodedUrl.indexOf("###");
			if(pos > 10 && pos < 20){
				return "";
			}
		}
        return decodedUrl;
    }

	@JavascriptInterface
	public String getDeviceId() {
    	BaseApplication baseApplication = BaseApplication.getInstance();

        return baseApplication.getDeviceId_2();
    }
	
	/**
	 * Both overloads start YcpxBarcodeActivity under REQUEST_CODE_SCAN, and the scanned text
	 * reaches the page through onFetchQRCode. This overload sets the custom extra to false.
	 */
	@JavascriptInterface
	public void openBarcodeScan() {
		Activity activity = fragment.getActivity();
		Intent intent = new Intent(activity, YcpxBarcodeActivity.class);
		intent.putExtra("custom", false);
		fragment.startActivityForResult(intent, REQUEST_CODE_SCAN);
	}
	
	@JavascriptInterface
	public void openBarcodeScan(boolean custom) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, YcpxBarcodeActivity.class);
        intent.putExtra("custom", custom);
        fragment.startActivityForResult(intent, REQUEST_CODE_SCAN);
    }
	
	@JavascriptInterface
	public void openSettings() {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, YcpxSettingsActivity.class);
        fragment.startActivity(intent);
    }
	
	/**
	 * Does nothing unless both classid and lessonid are non-null; a null lesson name is replaced
	 * by a fixed placeholder. The entity reaches YcpxCourseDetailActivity as the serializable
	 * extra course_entity.
	 */
	@JavascriptInterface
	public void openLesson(String classid, String lessonid, String lessonname) {
        if (classid == null || lessonid == null) {
            return;
        }

        YcpxCourseEntity courseEnt = new YcpxCourseEntity();

        courseEnt.classid = classid;
        courseEnt.lessonid = lessonid;
        courseEnt.lessonname = lessonname;

        if (courseEnt.lessonname == null) {
            courseEnt.lessonname = "课程名称";
        }

        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, YcpxCourseDetailActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("course_entity", courseEnt);

        intent.putExtras(bundle);

        fragment.startActivity(intent);
    }
	
	/**
	 * Does nothing if any argument except bookid is null; otherwise all arguments are passed
	 * unchanged to playerHelper.Open.
	 */
	@JavascriptInterface
	public void openCourse(String branchid, String userid, String appid, String serieskey, String seriesname, String seriesver, String bookid, String bookname,
							String unitpos, String periodpos, String zssx) {
		if (userid == null || appid == null || branchid == null || serieskey == null || seriesname == null ||
                seriesver == null || bookname == null || unitpos == null ||
                periodpos == null || zssx == null) {
            return;
        }
		
		Activity activity = fragment.getActivity();
		
		playerHelper.Open(activity, branchid, userid, appid, serieskey, seriesname, seriesver, bookid, bookname, unitpos, periodpos, zssx);
	}
	
	/**
	 * A null title falls back to a fixed default. Both URLs pass through the login entity's
	 * replaceUrl before YcpxLiveActivity receives them along with rid and the title.
	 */
	@JavascriptInterface
	public void openLive(String rid, String title, String url_chat, String url_web) {
        String chat_url;
        String title_loading = "在线直播";

        if (title != null) {
            title_loading = title;
        }

        LoginEntity loginEntity = BaseApplication.getInstance().getLoginEntity();

		chat_url = loginEntity.replaceUrl(url_chat);
		url_web = loginEntity.replaceUrl(url_web);
		
		Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, YcpxLiveActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("title", title_loading);
        bundle.putString("rid", rid);
        bundle.putString("url_chat", chat_url);
        bundle.putString("url_web", url_web);

        intent.putExtras(bundle);
        fragment.startActivity(intent);
    }
	
	/**
	 * modulename and modulepath become the package and class of the ComponentName passed to
	 * startupApp; an empty modulename does nothing.
	 */
	@JavascriptInterface
	public void openModule(String modulename, String modulepath) {
		if (!"".equalsIgnoreCase(modulename)) {
			startupApp(new ComponentName(modulename, modulepath), null);
		}
	}

	/**
	 * Clears the session and starts login but, unlike unbind, leaves the current activity open.
	 */
	@JavascriptInterface
	public void logout() {
		BaseApplication baseApplication = BaseApplication.getInstance();

		baseApplication.logout();
		baseApplication.login(fragment.getActivity(), true);
    }

	@JavascriptInterface
	public String getBackUrl() {
		return backUrl;
	}

	@JavascriptInterface
	public void setBackUrl(String backUrl) {
        this.backUrl = backUrl;
    }

	/**
	 * Forwards every argument unchanged to the fragment's six-argument startupUploadImage.
	 */
	@JavascriptInterface
	public void uploadImage(String uploadUrl, int maxWidth, int maxHeight, String imgControlID,
			String imgFilename, String settingString) {


		fragment.startupUploadImage(uploadUrl, maxWidth, maxHeight, imgControlID, imgFilename, settingString);

    }
	
	/**
	 * Must be called before any result is delivered, because onActivityResult calls webView
	 * without a null check; getPageUrl returns an empty string until this is called.
	 */
	public void setWebView(BridgeWebView webview) {
		this.webView = webview;
    }
	
	/**
	 * Declared last but still initialised before the constructor body runs, like every field
	 * initialiser; unbind relies on its isRequesting check to reject overlapping calls.
	 */
	private ServiceRequestAsync httpRequest = new ServiceRequestAsync(1);
}
