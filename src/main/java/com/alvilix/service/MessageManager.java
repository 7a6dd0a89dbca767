/*
 * Polls the server for a user's new messages, stores them through MessageDao, shows a system
 * notification for each one and broadcasts changes. Calls must run init first, then start. start
 * posts a request to the handler, which sends the HTTP request and reposts itself every
 * intervalMillis while running is true. Each request asks only for messages above the highest
 * stored mid, and a full batch triggers an immediate follow-up. After free clears the context and
 * DAO, requests, queries and counts return early.
 */
package com.alvilix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.home.MainActivity;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager
{
	public static final int				MESSAGE_REQUEST_DATA						= 1;
	public static final int 			MESSAGE_DEVICE_TYPE_ANDROID 				= 1;
	
	public static final String			MESSAGE_BROADCAST							= "com.alvilix.service.message";
	public static final int				MESSAGE_BROADCAST_TYPE_DATA					= 0;
	public static final int				MESSAGE_BROADCAST_TYPE_STATUS				= 1;
	
	
	// 状态
	public NotificationManager			notificationManager;
	public Notification.Builder			notificationBuilder;
	public Notification					notification;
	public Timer						timer						= null;
	public TimerTask					timerTask					= null;
	/**
	 * 60 × 1000 ms, one minute between polls.
	 */
	public int	 						intervalMillis 				= 60 * 1000;
	/**
	 * The number of messages asked for per request; a reply with at least this many items means
	 * more may be waiting.
	 */
	public int							batchSize					= 100;
	public boolean						running						= false;
	public String		 				reservedString1;
	public String		 				reservedString2;
	public String        				reservedString3;
	
	// 服务指针
	public Context 	 					context 					= null;
	public MessageDao 					messageDao					= null;
	public ServiceRequestAsync			httpRequest					= new ServiceRequestAsync(1);

	// Asks the auth server for the user's messages newer than the newest one stored.
	public void request_notify()
	{
		// Skips the poll before init, after free, and while an earlier request has not completed,
		// so requests never overlap.
		if(context == null || httpRequest.isRequesting())
			return;
		BaseApplication application = BaseApplication.getInstance();
		LoginEntity user = application.getLoginEntity();
		JSONObject param = new JSONObject();
		try
		{
			param.put("imei", application.getDeviceId_2());
			param.put("stuid", user.stuid);
			param.put("app_token", user.token);
			param.put("appid", BaseConstant.APPID_YCYH);
			// Asks only for messages newer than the highest stored mid; once a reply is saved, the
			// next poll starts from the new maximum.
			param.put("lastmid", messageDao.query_max_mid());
			param.put("count", batchSize);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		FormBody body = new FormBody.Builder().add("param", ServiceRequestHelper.encryptParam(param.toString(), 1, 1)).build();
		httpRequest.setRequestListener(context, new ServiceRequestAsync.OnServiceRequestListener()
		{
			@Override
			public void onCompletion(int id, int status, ServiceRequestResult result, String response)
			{
				// Only a reply whose result code is 0 is parsed; otherwise nothing is saved, and
				// the next poll sends the same lastmid.
				if(result.code == 0)
					parse_result_notify(response);
			}
		}, false);
		httpRequest.openPost(BaseConstant.URL_LOGIN + "message/query", body, 0, null);
	}
	
	public Runnable requestRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			request(MESSAGE_REQUEST_DATA);
		}
	};
	
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			switch(message.what)
			{
			case MESSAGE_REQUEST_DATA:
				{
					request_notify();
					// Reposts itself only while running, in place of any request still pending, so
					// one chain polls however often request or start runs. After stop(), a request
					// already posted still runs once but is not posted again.
					if(running)
					{
						handler.removeCallbacks(requestRunnable);
						handler.postDelayed(requestRunnable, intervalMillis);
					}
				}
				break;
			}
			super.handleMessage(message);
		}
	};
	
	/**
	 * Sent with type DATA after new messages are saved and with type STATUS after one is marked
	 * read.
	 */
	public final void broadcast(int type)
	{
		Intent intent = new Intent();
		intent.setAction(MESSAGE_BROADCAST);

		intent.putExtra("module", MESSAGE_DEVICE_TYPE_ANDROID);
		intent.putExtra("type", type);
		context.sendBroadcast(intent);
	}
	
	public void init(Context context, String uid, NotificationManager notificationManager)
	{
		this.context = context;
		// Opens this user's own database file, so calling init for another user switches to that
		// user's messages.
		messageDao = new MessageDao(this.context, uid);
		this.notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);

	}
	

	/**
	 * Ends the polling chain and drops the DAO and context. A request already in flight may still
	 * complete, but its messages are not saved.
	 */
	public void free()
	{
		messageDao = null;
		context = null;
		running = false;
	}


	public void request(int what)
	{
		Message message = new Message();
		message.what = what; 
		handler.sendMessage(message);
	}
	
	
	public void request()
	{
		request(MESSAGE_REQUEST_DATA);
	}
	

	public List<MessageEntity> query(int mid, int count, int direction)
	{
		if(messageDao == null)
			return null;
		return messageDao.query(mid, count, direction);
	}
	

	/**
	 * An isread of -1 counts every stored message, and any other value counts the rows whose
	 * isread is 0. Returns 0 before init.
	 */
	public int getMessageCount(int isread)
	{
		if(messageDao == null)
			return 0;
		if(isread == -1)
			return messageDao.query_count();
		else
			return messageDao.query_count(0);
	}

	
	/**
	 * Marks the message read (isread 1), then broadcasts STATUS so listeners can refresh their
	 * counts.
	 */
	public void set_isread(int mid)
	{
		if(messageDao == null)
			return;
		messageDao.set_isread(mid, 1);
		broadcast(MESSAGE_BROADCAST_TYPE_STATUS);
	}
	

	public void showNotification(int nid, String title, String content)
	{
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		// Using nid as the request code gives each message its own PendingIntent;
		// FLAG_UPDATE_CURRENT refreshes it when the same id is shown again.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, nid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder = new Notification.Builder(context);	
		notificationBuilder.setContentTitle(title).
							setContentText(content).
							setSmallIcon(R.drawable.ic_launcher_gdwy).
							setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_gdwy)).
							setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		notification = notificationBuilder.build();
		// Removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The message's mid is the notification id, so a repeated mid replaces its earlier
		// notification instead of adding a second one.
		notificationManager.notify(nid, notification);
	}
	
	
	// 解析消息通知结果
	public boolean parse_result_notify(String result)
	{
		try
		{
			JSONObject json = new JSONObject(result);
			JSONArray messages = json.getJSONArray("items");
			int count = 0;
			for(int i = 0; i < messages.length(); i++)
			{
				JSONObject entity = (JSONObject)messages.get(i);
				MessageEntity message = new MessageEntity(entity, 0);
				if(messageDao != null)
					messageDao.insert(message);	// 保存数据库
				
				// 通知
				showNotification(message.mid, message.title, message.content);
				count++;
			}
			// With batchSize 100, a reply of 100 items triggers another request at once to fetch
			// the rest, while a reply of 37 waits for the next poll.
			if(count >= batchSize)
				request();
			// Listeners hear of new data only when at least one item arrived.
			if(count > 0)
				broadcast(MESSAGE_BROADCAST_TYPE_DATA);
			return true;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Does nothing until init has set the context. running is set before the first request is
	 * posted, so the handler reposts it and keeps the chain going.
	 */
	public synchronized void start()
	{
		if(context == null)		// 需要初始化
			return;
		running = true;
		request(MESSAGE_REQUEST_DATA);
	}
	
	/**
	 * Only clears the flag; the chain ends when the next posted request runs and does not repost.
	 */
	public synchronized void stop()
	{
		running = false;
	}
}
