/*
 * Hosts the signed-in home screen: up to five bottom tabs, each backed by a web-view fragment in a
 * pager and built from the "pages" array of the user's home template. onCreate checks the login,
 * reports the push token and calls initView to build tabs and fragments. It then attaches the
 * adapter, jumps to the home page and starts the background sync services. Tab clicks move the
 * pager, whose page listener calls selectPage to swap tab icons, and currentPage is shared by
 * selectPage and the back-key handler. Token sync posts encrypted JSON and stores the returned
 * tokens through BaseApplication.
 */
package com.solbemex.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.common.BaseWebViewFragment;
import com.solbemex.common.PushMessageEntity;
import com.solbemex.login.LoginEntity;
import com.solbemex.utils.DevicUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;
import com.alvilix.service.LearningService;
import com.alvilix.ui.CustomViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	public static final int WHAT_LOGIN_SYNC = 7000;

	/**
	 * Parallel lookup tables for the five tab slots: index i in each array names the container,
	 * label, normal icon and selected icon of tab i, so they must keep the same length and order.
	 */
	private static int[] tab_layout = {R.id.id_maintab_1, R.id.id_maintab_2, R.id.id_maintab_3, R.id.id_maintab_4, R.id.id_maintab_5};
	private static int[] tab_text = {R.id.id_maintab_text_1, R.id.id_maintab_text_2, R.id.id_maintab_text_3, R.id.id_maintab_text_4, R.id.id_maintab_text_5};
	private static int[] tab_image1 = {R.id.id_maintab_btn_1, R.id.id_maintab_btn_2, R.id.id_maintab_btn_3, R.id.id_maintab_btn_4, R.id.id_maintab_btn_5};
	private static int[] tab_image2 = {R.id.id_maintab_btn_1_selected, R.id.id_maintab_btn_2_selected, R.id.id_maintab_btn_3_selected, R.id.id_maintab_btn_4_selected, R.id.id_maintab_btn_5_selected};
	
	private CustomViewPager mViewPager;
	private FragmentPagerAdapter mAdapter;
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * Index of the tab shown as selected; it stays -1 until the first selectPage call, so that
	 * call is never skipped. The back key uses it to find the visible fragment.
	 */
	private int currentPage = -1;
	/**
	 * Index of the page whose template entry has ishome true; 0 when none does.
	 */
	private int homePage = 0;
	
	private LinearLayout mTabLayout[] = new LinearLayout[5];
	/**
	 * Row 0 holds the normal icons and row 1 the selected icons; only columns for existing pages
	 * are filled.
	 */
	private ImageView mTabImageView[][] = new ImageView[2][5];
	private DisplayImageOptions image_option;
	
	/**
	 * Separate request objects for token sync and push binding, so each checks its own in-flight
	 * state.
	 */
	private ServiceRequestAsync httpRequest1 = new ServiceRequestAsync(1);
	private ServiceRequestAsync httpRequest2 = new ServiceRequestAsync(1);
	public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    
    /**
     * Calls updateLoginToken, which posts this runnable again, forming a repeating loop on the
     * main-thread handler.
     */
    private Runnable syncRunnable = new Runnable() {
    	@Override
		public void run() {
    		updateLoginToken();
		}
	};
	
	/**
	 * Builds the push binding body; a put that throws is printed and yields "", which
	 * report_push_info still encrypts and sends.
	 */
	public String build_param_request_push(String deviceid, String stuid, String psncode, String token) {

		JSONObject root = new JSONObject();

		try {
			root.put("deviceid", deviceid);
			root.put("devicetype", 1);	//android
			root.put("stuid", stuid);
			root.put("psncode", psncode);
			root.put("pushtoken", token);
			root.put("appid", BaseConstant.APPID_YCYH);
			root.put("appver", "3.3.2190");
			return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * The stored flag defaults to 1, so this is true until onCreate writes 0; the permission
	 * prompt therefore runs once per fresh preferences file.
	 */
	private boolean checkFetchPermissionNotify() {
		SharedPreferences sp = getSharedPreferences("State", Context.MODE_PRIVATE);
		if (sp.getInt("PERMISSION_NOTIFY", 1) == 0)
			return false;
		else
			return true;
	}
	
	/**
	 * Sync body that adds app version and device details from android.os.Build; on any exception
	 * it returns "".
	 */
	public String build_param_request_sync(String stuid, String token, String imei) {

		JSONObject root = new JSONObject();

		try {
			root.put( "app_token", token);
			root.put( "stuid", stuid);
			root.put( "imei", imei);
			root.put("appid", BaseConstant.APPID_YCYH);
			root.put("appver", "3.3.2190");
			root.put("devicetype", 1);	//android
			root.put("devicever", android.os.Build.VERSION.RELEASE);
			root.put("devicemf", android.os.Build.BRAND);
			root.put("devicename", android.os.Build.MODEL);
			root.put("devicemisc", "");
			return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private void initView() {		
		
		// A SHOW_TABBAR of 0 hides the whole tab bar, though the pages are still created below.
		if (BaseConstant.SHOW_TABBAR == 0)
		{
			findViewById(R.id.maintab_layout).setVisibility(View.GONE);
		}
		
		BaseApplication baseApplication = BaseApplication.getInstance();
		JSONObject templates = baseApplication.getTemplate("default");
		// Without a default template no tabs can be built, so the app exits.
		if (templates == null) {
			baseApplication.exit();
			return;
		}
		
		LoginEntity U = baseApplication.getLoginEntity();
		// Users found in PAGE_DEBUG_LIST load the template keyed by xthomedebug instead of xthome.
		int debug = BaseConstant.PAGE_DEBUG_LIST.indexOf(U.stuid) >= 0 ? 1 : 0; 
		
		homePage = 0;
		try {
			
			JSONObject home = templates.getJSONObject(debug > 0 ? U.xthomedebug : U.xthome);
			JSONArray pages = home.getJSONArray("pages");
			// Only five tab slots exist, so a template with more pages exits the app instead of
			// overrunning the arrays.
			if (pages.length() > 5) {
				baseApplication.exit();
				return;
			}
			// Slots past the page count are hidden and lose their click listener; with 3 pages,
			// slots 3 and 4 are hidden.
			for (int i = pages.length(); i < 5; i++) {

				mTabLayout[i] = (LinearLayout)findViewById(tab_layout[i]);
				mTabLayout[i].setOnClickListener(null);
				mTabLayout[i].setVisibility(View.GONE);
			}
			
			for (int i = 0; i < pages.length(); i++) {

				JSONObject page = pages.getJSONObject(i);
				// If several pages set ishome, the last one wins.
				if (true == page.optBoolean("ishome", false)) {
					homePage = i;
				}
				mTabLayout[i] = (LinearLayout)findViewById(tab_layout[i]);
				mTabLayout[i].setOnClickListener(this);
				mTabImageView[0][i] = (ImageView)mTabLayout[i].findViewById(tab_image1[i]);
				mTabImageView[1][i] = (ImageView)mTabLayout[i].findViewById(tab_image2[i]);
				ImageLoader.getInstance().displayImage(page.getString("image"), mTabImageView[0][i], image_option);
				ImageLoader.getInstance().displayImage(page.getString("image_selected"), mTabImageView[1][i], image_option);
				TextView mTabText = (TextView)mTabLayout[i].findViewById(tab_text[i]);
				mTabText.setText(page.getString("title"));
				
				BaseWebViewFragment fragment = null;
				// Only function "html5" loads the page URL; any other function gets a fragment
				// loading "blank", so each tab index has its fragment at the same index in
				// mFragments.
				if (page.getString("function").equalsIgnoreCase("html5")) {
					fragment = BaseWebViewFragment.newInstance(page.getString("url"), null, null, false, true);
				}
				else {
					fragment = BaseWebViewFragment.newInstance("blank", null, null, false, true);
				}
				mFragments.add(fragment);
			}
		} catch (JSONException e) {
			baseApplication.exit();
			return;
		}
		// Marks the home tab icon; the pager does not exist yet, so only the icons change here.
		selectPage(homePage);
	}
	
	/**
	 * Reflection writes the pager's private mCurItem so the pager already counts item as current
	 * when the adapter is refreshed; if the field lookup fails the exception is only printed and
	 * setCurrentItem still moves the pager.
	 */
	private void setDefaultItem(int item) {
		try {
			Class<?> viewPagerClass = ViewPager.class;
			Field currentItemField = viewPagerClass.getDeclaredField("mCurItem");

			currentItemField.setAccessible(true);
			currentItemField.setInt(mViewPager, item);

		}
		catch(Exception e) {
			e.printStackTrace();
		}
		mAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(item);
	}
	
	private void updateFetchPermissionNotify(boolean op) {
		SharedPreferences sp = getSharedPreferences("State", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before the permission screen opens.
		sp.edit().putInt("PERMISSION_NOTIFY", op ? 1 : 0).commit();
	}
	
	/**
	 * Refreshes the login token; returns at once while an earlier sync request is in flight.
	 */
	public void login_sync() {
		if (httpRequest1.isRequesting()) {
			return;
		}
		
		BaseApplication baseApplication = BaseApplication.getInstance();
    	LoginEntity U = baseApplication.getLoginEntity();
    	
		String url = BaseConstant.URL_LOGIN + "sync";
		
		String param_org = build_param_request_sync(U.stuid, U.token, baseApplication.getDeviceId_2());
		// The JSON is encrypted with ServiceRequestHelper and sent as the single form field param.
		String param = ServiceRequestHelper.encryptParam(param_org, 1, 1);
		FormBody body = new FormBody.Builder().add("param", param).build(); 
		
		httpRequest1.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			
			@Override
			public void onCompletion(int iRequestCode, int iErrorCode, ServiceRequestResult response, String str) {
				// Only a response code of 0 stores tokens; other results are dropped.
				if (response.code == 0) {

					parse_result_sync(str);
				}
			}
		}, true);
		
		httpRequest1.openPost(url, body, 0, null);
	}
	
	@Override
	public void onClick(View v) {
		// Each visible tab maps to its page index; the resulting page change reaches selectPage
		// through the pager listener.
		switch (v.getId()) {
			case R.id.id_maintab_1:
				mViewPager.setCurrentItem(0);
				break;
			case R.id.id_maintab_2:
				mViewPager.setCurrentItem(1);
				break;
			case R.id.id_maintab_3:
				mViewPager.setCurrentItem(2);
				break;
			case R.id.id_maintab_4:
				mViewPager.setCurrentItem(3);
				break;
			case R.id.id_maintab_5:
				mViewPager.setCurrentItem(4);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		// Shared by every tab icon load: placeholder, empty-URI and error images, cached in memory
		// and on disk.
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.image_loader_stub)
		.showImageForEmptyUri(R.drawable.gdwy_loading_grey) 
		.showImageOnFail(R.drawable.image_loader_error) 
		.cacheInMemory(true) 
		.cacheOnDisc(true)
		.build();
		image_option = options;
		
		BaseApplication baseApplication = (BaseApplication)getApplication();
		// Without a login the activity closes before any view is built.
		if (baseApplication.haveLogon() == false) {

			finish();
			return;
		}
		
		JSONObject parser = baseApplication.getConfiguration();
		String check = parser.optString("userlist_debug", ""); 
		// A substring check on a string: a stuid of "12" also matches a list text containing
		// "a123".
		if (check.indexOf(baseApplication.getLoginEntity().stuid) >= 0 ) {
			BaseConstant.DEBUG_WEBVIEW = true;
		}
		
		report_push_info();
		
		initView();
		
		// Only the visible fragment reaches the resumed state; the others stay started.
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
		{
			@Override
			public int getCount() {

				return mFragments.size();
			}
			
			@Override
			public Fragment getItem(int position) {

				return mFragments.get(position);
			}
		};
		mViewPager = (CustomViewPager)findViewById(R.id.id_viewpager);
		mViewPager.setScanScroll(false);
		// Keeps up to three pages on each side alive, so with five tabs a middle page holds all
		// the others.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(mAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				selectPage(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// Page 0 is already the pager default, so only a nonzero home page needs setDefaultItem.
		if (homePage > 0)
			setDefaultItem(homePage);
        	    
        try {
        	
        	// execute false with period PERIOD_SYNC only arms the repeating alarm; no sync runs
        	// now.
        	Intent intent = new Intent(this, MainService.class);
            Bundle bundle = new Bundle();
            bundle.putInt("command", MainService.COMMAND_SYNC_SERVER);
            bundle.putBoolean("execute", false);
            bundle.putInt("period", BaseConstant.PERIOD_SYNC);
		    intent.putExtras(bundle);
		    startService(intent);
		    // The signed-in user's messages: fetched now, then polled by the service.
		    Intent learning = new Intent(this, LearningService.class);
		    learning.putExtra("command", LearningService.NOTIFY_START_ID_REQUEST);
		    startService(learning);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Runs once: the flag is cleared before the permission screen opens.
        if(checkFetchPermissionNotify()) {
        	updateFetchPermissionNotify(false);
        	DevicUtils.openNotifyPermission(this);
        }
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is always consumed here; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			boolean success = false;
			// A fragment whose simple class name is BaseWebViewFragment gets the key first; only
			// when it returns false does the exit dialog appear.
			if (currentPage >= 0 && currentPage < mFragments.size()) {

				Fragment fragment = mFragments.get(currentPage);
				String classname = fragment.getClass().getSimpleName();
				if (classname.equalsIgnoreCase("BaseWebViewFragment"))
				{
					success = ((BaseWebViewFragment)fragment).onKeyDown(keyCode, event);
				}
			}
			if (success == false) {
				
				// Confirms before leaving: the positive button calls BaseApplication.exit, the
				// negative one just closes the dialog.
				new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage("确定要退出移动学习系统？")
				.setNegativeButton("取消", null)
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BaseApplication baseApplication = BaseApplication.getInstance();
						baseApplication.exit();
					}
				}).show();	
				return true;
			}
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BaseApplication baseApplication = BaseApplication.getInstance();
		// A pending push message is cleared before it is opened, so it opens only once even if
		// onResume runs again.
		PushMessageEntity msg = baseApplication.getUserMessage();
		if (msg != null) {
			
			baseApplication.setUserMessage(null);
			
			Intent intentWebView = new Intent(this, BaseWebViewActivity.class);
	        Bundle bundleA = new Bundle();
	        bundleA.putString("title", msg.urltitle);
	        bundleA.putString("url", msg.url);
	        bundleA.putString("referer", "https://app.vendor.example");
	        bundleA.putString("param", msg.param);
	        intentWebView.putExtras(bundleA);
	        startActivity(intentWebView);
		}
		
	}
	
	/**
	 * Returns false when the body is not JSON or lacks item or item.app_token; other fields fall
	 * back to the current epoch second or "". For example, a reply without uaa_token_expire stores
	 * the current second as that expiry.
	 */
	public boolean parse_result_sync(String str) {
		
		try {
			JSONObject parser = new JSONObject(str);
			JSONObject item = parser.getJSONObject("item");
			String apptoken = item.getString("app_token");
			long apptoken_expire = item.optLong("app_token_expire", System.currentTimeMillis()/1000);
			String gatewaytoken = item.optString("uaa_token", "");
			long gatewaytoken_expire = item.optLong("uaa_token_expire", System.currentTimeMillis()/1000);
			long servertime = item.optLong("servertime", System.currentTimeMillis()/1000);

			// save token
			{
				BaseApplication baseApplication = BaseApplication.getInstance();
				baseApplication.setLoginToken(apptoken, apptoken_expire, servertime);
				baseApplication.setGatewayToken(gatewaytoken, gatewaytoken_expire);
			}
			return true;
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onStart() {
		
		super.onStart();
		
		try {
			BaseApplication baseApplication = BaseApplication.getInstance();
	    	LoginEntity U = baseApplication.getLoginEntity();
			// When checkUaaToken(14400000) is false, asks MainService for an immediate sync with
			// period 0, so no extra alarm is armed.
			if (!U.checkUaaToken(14400000))	{
				Intent intent = new Intent(this, MainService.class);
	            Bundle bundle = new Bundle();
	            bundle.putInt("command", MainService.COMMAND_SYNC_SERVER);
	            bundle.putBoolean("execute", true);
	            bundle.putInt("period", 0);
			    intent.putExtras(bundle);
			    startService(intent);
			}
		}
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void report_push_info() {
		BaseApplication baseApplication = BaseApplication.getInstance();
    	LoginEntity U = baseApplication.getLoginEntity();
		SharedPreferences sp = getSharedPreferences("State", Context.MODE_PRIVATE);
		// With nothing stored, the text "null" is compared instead.
		String _token = sp.getString("PUSH_TOKEN", "null");
		
		// Binding is skipped when the stored token equals the current one, that is, after an
		// earlier successful bind of that token.
		if (_token.compareTo(BaseApplication.pushToken) == 0) {
			return;
		}
		String url = BaseConstant.URL_LOGIN + "push/bind";
		String param_org = build_param_request_push(baseApplication.getDeviceId_2(), U.stuid, U.psncode, 
				BaseApplication.pushToken);
		String param = ServiceRequestHelper.encryptParam(param_org, 1, 1);
		FormBody body = new FormBody.Builder().add("param", param).build(); 
		
		httpRequest2.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			
			@Override
			public void onCompletion(int iRequestCode, int iErrorCode, ServiceRequestResult response, String str) {
				if (response.code == 0) {

					SharedPreferences sp = getSharedPreferences("State", Context.MODE_PRIVATE); 
					// The token is stored only after a code 0 reply, so a failed bind is tried
					// again on the next onCreate.
					sp.edit().putString("PUSH_TOKEN", BaseApplication.pushToken).commit();
				}
			}
		}, false);
		
		httpRequest2.openPost(url, body, 0, null);
	}
	
	/**
	 * Swaps each tab between its normal and selected icon; a repeat call for the current page does
	 * nothing.
	 */
	public void selectPage(int position) {
		
		if(currentPage == position) {
			return;
		}
		
		for (int i = 0; i < mFragments.size(); i++) {
			
			if (position == i) {
				mTabImageView[0][i].setVisibility(View.GONE);
				mTabImageView[1][i].setVisibility(View.VISIBLE);
				
			} else {
				mTabImageView[1][i].setVisibility(View.GONE);
				mTabImageView[0][i].setVisibility(View.VISIBLE);
			}
		}
		currentPage = position;
	}
	
	/**
	 * Syncs now and posts syncRunnable after 7200000 ms, which calls this again, so the sync
	 * repeats at that interval.
	 */
	public void updateLoginToken() {
		login_sync();
		handler.postDelayed(syncRunnable, 7200000);
	}

}
