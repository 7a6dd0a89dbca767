/*
 * Refreshes the login and gateway tokens in the background, once on demand and then on a repeating
 * alarm. onStartCommand reads the command, execute and period extras: execute calls sync_server,
 * and a nonzero period arms the next alarm, which MainReceiver turns back into a start of this
 * service. sync_server posts the encrypted sync body and, on a code 0 reply, parse_result_sync
 * saves the tokens through BaseApplication. The service is started, not bound; onBind returns
 * null.
 */
package com.solbemex.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service {
	
	public static final int COMMAND_SYNC_SERVER = 1;
	
	/**
	 * Shared across start commands; its in-flight check keeps alarm-driven syncs from overlapping.
	 */
	public ServiceRequestAsync syncRequest = new ServiceRequestAsync(1);

	/**
	 * Sends only token, stuid, device id and app id; returns "" if a put throws.
	 */
	public String build_param_request_sync(String stuid, String token, String imei) {

		JSONObject root = new JSONObject();

		try {
			root.put( "app_token", token);
			root.put( "stuid", stuid);
			root.put( "imei", imei);
			root.put("appid", BaseConstant.APPID_YCYH);
			return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings no intent: nothing to do then.
		int command = intent == null ? -1 : intent.getIntExtra("command", -1);
		if (command == COMMAND_SYNC_SERVER) {
	        
	        // execute true runs a sync now; the alarm below is armed independently of it.
	        if (intent.getBooleanExtra("execute", false)) {
	        	
	        	sync_server();
	        }
	        
	        int period = intent.getIntExtra("period", 0);
	        // A nonzero period arms one wakeup alarm period ms ahead in elapsed realtime; for
	        // period 60000 it fires a minute later, MainReceiver starts this service with execute
	        // true and the same period, and that run arms the next alarm, so the sync repeats.
	        if (period != 0) {			//create repeat alarm
	        	
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				
				long triggerAt = SystemClock.elapsedRealtime()+ period;
		        int requestCode = 0;
		        Intent _intent = new Intent(this, MainReceiver.class);
		        Bundle bundle = new Bundle();
		        bundle.putInt("command", COMMAND_SYNC_SERVER);
		        bundle.putBoolean("execute", true);
		        bundle.putInt("period", period);
		        _intent.putExtras(bundle);
		        
		        // Request code 0 and the same receiver each time give an equal PendingIntent, so a
		        // new set replaces any alarm already pending instead of adding one.
		        PendingIntent sender = PendingIntent.getBroadcast(this,requestCode, _intent, 0);
		        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,triggerAt,sender);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void sync_server() {
		// Each guard returns quietly: a request in flight, no login, an empty device id, or
		// checkUaaToken(14400000) returning true all skip the sync.
		if (syncRequest.isRequesting()) {
			return;
		}
		
		BaseApplication baseApplication = BaseApplication.getInstance();
		
    	LoginEntity U = baseApplication.getLoginEntity();
    	if (!U.isLogin()) {
    		return;
    	}
    	
    	String imei = baseApplication.getDeviceId_2();
    	if (imei.isEmpty()) {
    		return;
    	}
    	
    	if (U.checkUaaToken(14400000)) {
    		return;
    	}
    	
		String url = BaseConstant.URL_LOGIN + "sync";
		
		String param_org = build_param_request_sync(U.stuid, U.token, baseApplication.getDeviceId_2());
		String param = ServiceRequestHelper.encryptParam(param_org, 1, 1);
		FormBody body = new FormBody.Builder().add("param", param).build(); 
		
		syncRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			
			@Override
			public void onCompletion(int iRequestCode, int iErrorCode, ServiceRequestResult response, String str) {
				if (response.code == 0) {

					parse_result_sync(str);
				}
			}
		}, true);
		
		syncRequest.openPost(url, body, 0, null);
	}
	
	/**
	 * Same token parsing as the activity: item.app_token is required, missing expiries default to
	 * the current epoch second, and false means nothing was stored.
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
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
