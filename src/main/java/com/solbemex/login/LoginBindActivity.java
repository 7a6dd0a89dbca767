/*
 * Screen where a user binds this device by entering a name, an ID number, a phone number and an
 * SMS code. Tapping the send-code button checks the first three fields, posts an encrypted form to
 * the sendmsg endpoint and starts a 60-second countdown on that button, which update_verify_code
 * refreshes once a second through handler. Tapping bind posts all four fields plus the device ID
 * to the bind endpoint. On success the screen finishes with RESULT_OK and an intent carrying
 * stuid, phone, idnum and uname. Both actions share one ServiceRequestAsync, so a tap is refused
 * while either request is pending, and each tap installs its own listener on that object before
 * posting.
 */
package com.solbemex.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chinapost.mobile.portal.app.pauth.PortalAuthManager;
import com.chinapost.mobile.portal.app.pauth.model.PortalScope;
import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.home.WelcomeActivity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.common.utility.SoftKeyboardUtil;
import com.alvilix.mlearning.R;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定用户按用活动
 */
@SuppressLint({"ShowToast", "CommitPrefEdits"})
public class LoginBindActivity extends BaseActivity implements View.OnClickListener  {
	// Request codes passed to openPost to tag the bind and send-code requests.
	public static final int REQUEST_BIND_PHONE  = 1001;
	public static final int REQUEST_VERIFY_CODE = 1000;
	public static final int TIMER_VERIFY_CODE  = 2000;


	// Shared by the bind and send-code actions; isRequesting() on it blocks overlapping taps, and
	// onStop calls free() on it.
	private ServiceRequestAsync httpRequest = new ServiceRequestAsync(1);
	private boolean have_verify_code = false;   //第一次申请验证码
	private boolean wait_verify_code = false; //等待验证码时间到
	// Epoch milliseconds of the last send-code tap; 0 means none, so the 60-second check in
	// onClick passes at once.
	private long    request_verify_time = 0;//最后一次申请验证码的时间
	private Button btnBind;		//绑定按钮
	private Button btnVerify;	//发送验证码
	// Read from the launching intent's extras. When true, the title-bar back button closes the
	// screen and back keys get default handling; when false, back must be pressed twice and exits
	// the app.
	private boolean returnable = false; //能否返回

	private boolean return_flag = false; //按下返回的标志
	// Taken from the app's JSON configuration key url_change_phone; null hides the change-phone
	// link and turns its click into a no-op.
	private String changePhoneUrl =  null; //修改手机号的地址

	//地址请求发送
	public String build_param_request_bind(String uname,String idnum,String phone,String imei,String code){
		// Packs the bind fields together with app and device details into JSON text. If any put
		// throws, the exception is printed and an empty string is returned, and onClick encrypts
		// and posts that.
		JSONObject paramO = new JSONObject();
		try {
			paramO.put("imei", imei);
			paramO.put("code", code);
			paramO.put("phone", phone);
			paramO.put("uname", uname);
			paramO.put("idnum", idnum);
			paramO.put("appid", BaseConstant.APPID_YCYH);
			paramO.put("appver", "3.3.2190");
			paramO.put("devicetype", 1);
			paramO.put("devicever", android.os.Build.VERSION.RELEASE);
			paramO.put("devicemf", android.os.Build.BRAND);
			paramO.put("devicename", android.os.Build.MODEL);
			paramO.put("devicemisc", "");
			return paramO.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	//地址请求发送
	public String build_param_request_verify(String uname,String idnum,String phone,String imei){
		// Same scheme as the bind payload without the code; type is set to BaseConstant.SMS_TYPE
		// in place of the app-version and device fields. Returns empty text on failure.
		JSONObject paramO = new JSONObject();
		try {
			paramO.put("imei", imei);
			paramO.put("phone", phone);
			paramO.put("uname", uname);
			paramO.put("idnum", idnum);
			paramO.put("appid", BaseConstant.APPID_YCYH);
			paramO.put("type", BaseConstant.SMS_TYPE);
			return paramO.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public void initPrivacy(){
		// The span offsets below index this text: 服务协议 covers 0–4 and 隐私政策 covers 7–11 (end
		// exclusive), so changing the wording means changing both ranges.
		String content = "服务协议 | 隐私政策";
		SpannableStringBuilder style = new SpannableStringBuilder(content);

		style.setSpan(new ClickableSpan() {
			public void updateDrawState(TextPaint ds) {
				// Removes the default underline while the span stays clickable.
				ds.setUnderlineText(false);
			}

			public void onClick(View view) {
				Intent mintent = new Intent(LoginBindActivity.this, BaseWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "隐私政策");
				bundle.putString("url", BaseConstant.getPrivacyPolicy());
				mintent.putExtras(bundle);
				startActivity(mintent);
			}
		}, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		style.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View v) {
				Intent mintent = new Intent(LoginBindActivity.this, BaseWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "用户协议");
				bundle.putString("url", BaseConstant.getUserAgreement());
				mintent.putExtras(bundle);
				startActivity(mintent);
			}
		},0,4,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView tv_xieyi = (TextView) findViewById(R.id.person_privacy);
		tv_xieyi.setText(style);
		// LinkMovementMethod routes taps to the ClickableSpans; without it the spans render but
		// never fire.
		tv_xieyi.setMovementMethod(LinkMovementMethod.getInstance());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_fix_phone:
				if(changePhoneUrl==null) return;
				Intent mintent = new Intent(this, BaseWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "修改手机号");
				bundle.putString("url", changePhoneUrl);
				mintent.putExtras(bundle);
				startActivity(mintent);//打开新窗口
				break;
			case R.id.login_bind:
			{//绑定手机号,且跳转到首页
				// The request object is shared, so a bind tap while a send-code request is pending
				// is refused too.
				if(httpRequest.isRequesting()){
					Toast.makeText(this, R.string.login_error_requesting, Toast.LENGTH_SHORT).show();
					return;
				}

				String uname = ((EditText)findViewById(R.id.login_input_name)).getText().toString();
				String idnum = ((EditText)findViewById(R.id.login_input_id)).getText().toString();
				String phone = ((EditText)findViewById(R.id.login_input_phone)).getText().toString();
				String verfy = ((EditText)findViewById(R.id.login_input_verify)).getText().toString();

				// Each empty field shows its own toast and stops here, with the soft keyboard
				// hidden first.
				if(!verify_input(uname,idnum,phone,verfy)){
					SoftKeyboardUtil.hideSoftKeyboard(this);
					return;
				}
				String sJSON = build_param_request_bind(
						uname,idnum,phone,BaseApplication.getInstance().getDeviceId_2(),verfy);
				// The encrypted JSON goes out as the single form field named param.
				sJSON = ServiceRequestHelper.encryptParam(sJSON, 1, 1);
				FormBody body = new FormBody.Builder()
						.add("param",sJSON)
						.build();

				String url = BaseConstant.URL_LOGIN+"bind";
				// Set before openPost so that this reply is handled by the bind listener and not
				// by a send-code listener installed earlier.
				httpRequest.setRequestListener(this,new ServiceRequestAsync.OnServiceRequestListener() {
					@Override
					public void onCompletion(int requestCode, int responseCode, ServiceRequestResult result, String message) {
						// Only code 0 is handled here. The reply's item object must contain stuid
						// and uname, while the phone and idnum returned are the typed values. A
						// missing key lands in the catch, which shows a parse-error toast and
						// leaves the screen open.
						if(result.code==0){  //绑定成功
							try {
								JSONObject jsonData = new JSONObject(message);
								JSONObject jsonItem = jsonData.getJSONObject("item");
								String stuid = jsonItem.getString("stuid");
								String newuname = jsonItem.getString("uname");
								String newphone = phone;
								String newidnum = idnum;
								Intent intent = new Intent();
								intent.putExtra("stuid", stuid);
								intent.putExtra("phone", newphone);
								intent.putExtra("idnum", newidnum);
								intent.putExtra("uname", newuname);
								LoginBindActivity.this.setResult(Activity.RESULT_OK, intent);
								LoginBindActivity.this.finish();
							} catch (Exception e) {
								Toast.makeText(LoginBindActivity.this, "设备绑定数据解析错误！", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}

						}
					}
				},true);


				httpRequest.openPost(url, body, REQUEST_BIND_PHONE);
			}
            break;
			case R.id.login_send_verify:
			{
				if(httpRequest.isRequesting()){
					Toast.makeText(this, R.string.login_error_requesting, Toast.LENGTH_SHORT).show();
					return;
				}
				// Throttles taps on the client: a tap within 60000 ms of the last one is refused,
				// e.g. a tap 45 s after the previous one gets the too-quick toast.
				if(System.currentTimeMillis()-request_verify_time<60000L){
					Toast.makeText(this, R.string.login_error_request_quickly, Toast.LENGTH_SHORT).show();
					return;
				}
				String uname = ((EditText)findViewById(R.id.login_input_name)).getText().toString();
				String idnum = ((EditText)findViewById(R.id.login_input_id)).getText().toString();
				String phone = ((EditText)findViewById(R.id.login_input_phone)).getText().toString();
				// The placeholder "reserve" fills the code argument, so only name, ID and phone
				// are checked before a code has been requested.
				if(!verify_input(uname,idnum,phone,"reserve")) return;

				String sJSON = build_param_request_verify(uname,idnum,phone,BaseApplication.getInstance().getDeviceId_2());
				sJSON = ServiceRequestHelper.encryptParam(sJSON, 1, 1);
				FormBody body = new FormBody.Builder()
						.add("param",sJSON)
						.build();

				String url = BaseConstant.URL_LOGIN+"sendmsg";

				httpRequest.setRequestListener(this,new ServiceRequestAsync.OnServiceRequestListener() {
					@Override
					public void onCompletion(int requestCode, int responseCode, ServiceRequestResult result, String message) {
						// On failure the server's message is shown and both the wait flag and the
						// timestamp are cleared. update_verify_code below then re-enables the
						// button, and the 60-second throttle is lifted.
						if(result.code==0){  //申请验证码成功
							have_verify_code = true; //申请过验证码
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(LoginBindActivity.this);
							builder.setTitle("提示");
							builder.setMessage(result.message);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							Dialog alertDialog = builder.create();
							alertDialog.setCancelable(true);
							alertDialog.show();

							wait_verify_code = false;//取消验证码等待时间
							request_verify_time = 0; //下次可以立即申请
						}
						update_verify_code();
					}
				},false);


				// The countdown starts when the request is sent, not when a reply arrives: the
				// flag and timestamp are set right after openPost, and a failed reply undoes them.
				httpRequest.openPost(url, body, REQUEST_VERIFY_CODE);
				wait_verify_code = true; //开始等待验证码到
				request_verify_time = System.currentTimeMillis(); //记下申请验证码的时间
				update_verify_code();
			}
			break;
			case R.id.person_ywx_login:
				try {
					// The generated code is stored in WelcomeActivity's static authCode before the
					// portal flow starts; a NameNotFoundException is only printed.
					WelcomeActivity.authCode = PortalAuthManager.INSTANCE.generatePAuthCode(PortalScope.USER);
					PortalAuthManager.INSTANCE.startPortalAuthCode(WelcomeActivity.authCode );
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_bind);
		BaseApplication application = (BaseApplication) getApplication();
		// Requires the launching intent to carry extras, because getExtras() returns null when it
		// has none.
		returnable = getIntent().getExtras().getBoolean("returnable", false); //是否返回
		if(returnable){//使用标题栏的返回键
			View btReturn = findViewById(com.alvilix.common.R.id.common_button_back);
			btReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginBindActivity.this.finish();
				}
			});

		}

		btnBind   = (Button) findViewById(R.id.login_bind);
		btnVerify = (Button) findViewById(R.id.login_send_verify);
		btnBind.setOnClickListener(this);
		btnVerify.setOnClickListener(this);
		// The portal-login button is hidden but still gets a click listener.
		findViewById(R.id.person_ywx_login).setVisibility(View.GONE);
		findViewById(R.id.person_ywx_login).setOnClickListener(this);

		changePhoneUrl  = application.jsonConfiguration.optString("url_change_phone",null);
		if(changePhoneUrl==null){
			findViewById(R.id.login_fix_phone).setVisibility(View.GONE);
		}else{
			findViewById(R.id.login_fix_phone).setOnClickListener(this);
		}

		((TextView)findViewById(R.id.login_tips)).setText(BaseConstant.SMS_TIPS);

		// Debug builds pre-fill name, ID and phone with fixed sample values and clear the code
		// field.
		if(application.isDebugVersion()){
			((EditText)findViewById(R.id.login_input_name)) .setText("测试人员");
			((EditText)findViewById(R.id.login_input_id)).setText("000000000000000000");
			((EditText)findViewById(R.id.login_input_phone)).setText("10000000000");
			((EditText)findViewById(R.id.login_input_verify)).setText("");
		}
		initPrivacy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returnable screens pass every key to the default handling.
		if(returnable) return super.onKeyDown(keyCode, event);
		// The first back press only warns and sets return_flag, and a second back press exits
		// through BaseApplication.exit(). Any other key clears the flag, so back, volume, back
		// shows the warning twice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (return_flag)
				BaseApplication.getInstance().exit();
			else {
				Toast.makeText(LoginBindActivity.this, "再按一次退出程序.",
						Toast.LENGTH_SHORT).show();
				return_flag = true;
			}
			return true;
		}
		return_flag = false;
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onStop() {
		// Releases the shared request object before the superclass stop.
		httpRequest.free();
		super.onStop();
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
		}
	};


	// Keeps itself going indirectly: update_verify_code posts this runnable again while the
	// countdown runs.
	private Runnable verifyRunnable = new Runnable(){  //更新验证码时间
		@Override
		public void run(){
			update_verify_code();
		}
	};

	//更新验证码时间
	public void update_verify_code(){
		// Three outcomes. When not waiting, the button is reset and pending ticks are cancelled.
		// When more than 60000 ms have passed, the same happens and the flag is cleared. Otherwise
		// the button is disabled and shows whole seconds left: 12,345 ms elapsed gives 60 − 12 =
		// 48秒, and the next tick is posted 1000 ms later.
		if(!wait_verify_code){
			btnVerify.setText("获取验证码");
			btnVerify.setEnabled(true);
			handler.removeCallbacks(verifyRunnable);
			return;
		}
		if(System.currentTimeMillis()-request_verify_time>60000L){
			btnVerify.setText("获取验证码");
			btnVerify.setEnabled(true);
			handler.removeCallbacks(verifyRunnable);
			wait_verify_code = false;//超过60秒
			return;
		}
		btnVerify.setEnabled(false);
		// At exactly 60000 ms elapsed the label reads 0秒 and one more tick follows, because the
		// check above needs strictly more than 60000.
		btnVerify.setText(( 60L-(System.currentTimeMillis()-request_verify_time)/1000)+"秒");
		handler.postDelayed(verifyRunnable, 1000);
	}

	//检测输入的正确性
	public boolean verify_input(String uname,String idnum,String phone,String verify){
		// Checks only for empty text, in the order name, ID, phone, code, and shows the toast for
		// the first empty one; format and length are not checked.
		if(    "".equals(uname)){
			Toast.makeText(LoginBindActivity.this, R.string.login_error_user, Toast.LENGTH_SHORT).show();
			return false;
		}
		if(    "".equals(idnum)){
			Toast.makeText(LoginBindActivity.this, R.string.login_error_id, Toast.LENGTH_SHORT).show();
			return false;
		}
		if(    "".equals(phone)){
			Toast.makeText(LoginBindActivity.this, R.string.login_error_phone, Toast.LENGTH_SHORT).show();
			return false;
		}
		if(    "".equals(verify)){
			Toast.makeText(LoginBindActivity.this, R.string.login_error_verify, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

}
