package com.alvilix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;

/**
 * Bound service that owns one NotifyManager and one MessageManager for its whole life; clients
 * reach both through the binder returned here. A request command after another user has signed
 * in sets both up for that user.
 */
public class LearningService extends Service
{
	public static final int			NOTIFY_START_ID_REQUEST		= 1;
	public static final int			NOTIFY_START_ID_TIMER		= 2;
	public NotificationManager		notificationManager;
	public Notification.Builder		notificationBuilder;
	public Notification				notification;
	public Context					context;
	public NotifyManager 			notifyManager 				= new NotifyManager();
	public MessageManager			messageManager				= new MessageManager();
	public LearningServiceBinder	binder						= new LearningServiceBinder();
	private String					stuid;						// the user the managers are set up for
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationBuilder = new Notification.Builder(context);
		// The signed-in user's messages and announcements, polled while the service lives.
		setUpForUser();
		messageManager.start();
		notifyManager.start();
	}
	
	/** Sets the managers up for the signed-in user, and again when another user has signed in. */
	private void setUpForUser()
	{
		LoginEntity user = BaseApplication.getInstance().getLoginEntity();
		if (user.stuid.equals(stuid))
			return;
		stuid = user.stuid;
		messageManager.init(context, user.stuid, notificationManager);
		notifyManager.init(context, user.fenyuan, user.gwid, user.rylb);
	}
	
	public void onDestroy()
	{
		notifyManager.free();
		messageManager.free();
	}


	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A missing "command" extra gives -1, which matches no case. Only NOTIFY_START_ID_REQUEST
		// does any work; the timer command is accepted and ignored.
		int command = intent.getIntExtra("command", -1);
		switch(command)
		{
		case LearningService.NOTIFY_START_ID_REQUEST:		// notification
			setUpForUser();
			messageManager.request();
			break;
		case LearningService.NOTIFY_START_ID_TIMER:		// 计时器
			break;
		}
		// If the process is killed, the system restarts the service and redelivers the last
		// intent.
		return START_REDELIVER_INTENT;
	}


	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	
	
	// 服务实现
	public class LearningServiceBinder extends Binder
	{
		public NotifyManager getNotifyManager()
		{
			return notifyManager;
		}
		
		public MessageManager getMessageManager()
		{
			return messageManager;
		}
	}
}
