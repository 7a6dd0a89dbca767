/*
 * Shows the download tasks of a background transfer service in two tabs, running and completed,
 * and shows the progress that the service reports. onCreate binds to the service.
 * onServiceConnected stores the binder and posts serviceConnectedMessage to handler, so setupViews
 * runs only once the binder exists. setupViews registers handler with the service, wires the
 * buttons, appends a new task when the launching intent asks for one, and fills the list through
 * refreshList. After that the service posts updateItemMessage with a courseid and percent, and
 * update_item applies them to the row with that tag. The completed field decides which adapter
 * refreshList installs.
 */
package com.alvilix.mlearning.transfer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

/*************************************************************
 * 传送任务管理
 *************************************************************/
public class TransferActivity extends Activity 
{
	// 没有执行任何命令
	public final static int COMMAND_NONE = 0;
	
	// 执行一个新的下载传送
	public final static int COMMAND_NEWTASK = 1;
	
	/**
	 * Stays null until onServiceConnected runs. setupViews and refreshList dereference it, so they
	 * may only run after the connection is made.
	 */
	public TransferService.TransferBinder binder;
	/**
	 * Kept so that unbindService receives the same instance that bindService registered.
	 */
	public ServiceConnection serviceConnection;
	public ListView listView;
	/**
	 * Both icons are assigned in setupViews, and tapping one switches the completed flag and
	 * redraws the list.
	 */
	public ImageView completedIcon;
	public ImageView downingIcon;
	/**
	 * This value is handed to the service in setHandler, so service messages with this what are
	 * routed to update_item. serviceConnectedMessage only signals that the binder is ready.
	 */
	public final int updateItemMessage = 100;
	public final int serviceConnectedMessage = 101;
	public boolean completed = false; // 当前是否显示已完成的任务
	public Object lock = new Object();
	
	/**
	 * 创建list view的item
	 * @param task 任务信息
	 */
	public void create_item(TransferTask task) 
	{
		// The item goes into R.id.root and is tagged with courseid, so update_item(TransferTask)
		// can find it later with findViewWithTag.
		LinearLayout course_list = (LinearLayout)findViewById(R.id.root);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout itemlayout = (RelativeLayout)inflater.inflate(R.layout.transfer_item_layout, null);
		itemlayout.setTag(task.courseid);
		TextView title = (TextView)itemlayout.findViewById(R.id.course_title);
		title.setText(task.jsname);
		// The title variable is reused for the description view, which also gets jsname.
		title = (TextView)itemlayout.findViewById(R.id.course_description);
		title.setText(task.jsname);
		
		ProgressBar progress = (ProgressBar)itemlayout.findViewById(R.id.course_progress);
		progress.setProgress(task.percent);
		TextView percent_info = (TextView)itemlayout.findViewById(R.id.course_percent);
		percent_info.setText(task.percent + "%");
		
		Button download = (Button)itemlayout.findViewById(R.id.course_start);
		download.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			}
		});
		
		course_list.addView(itemlayout);
	}
	
	/**
	 * 从传送服务中获取信息
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Runs on the thread whose looper was current when this field was built, which for an
			// activity is the main thread, so view changes are allowed here.
			if(msg.what == updateItemMessage)
			{
				// The data bundle carries courseid and percent; getInt gives 0 when percent is
				// absent.
				String courseid = msg.getData().getString("courseid");
				int percent = msg.getData().getInt("percent");
				
				// 更新进度
				update_item(courseid, percent);
			}
			// 服务绑定时，加载课程
			else if(msg.what == serviceConnectedMessage)
			{
				setupViews();
			}
		}
	};

	/**
	 * 绑定到传送服务
	 */
	public final void bindToTransferService() 
	{
		// 创建连接
		serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder is assigned before the message is posted, so setupViews, reached
				// through the handler, finds it non-null.
				binder = (TransferService.TransferBinder)service;
				Message message = new Message();
				message.what = serviceConnectedMessage;
				handler.sendMessage(message);
			}
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
			}
		};
		
		Intent startServiceIntent = new Intent();
		// setPackage limits resolution to a service in this app's own package, which bindService
		// needs because it rejects fully implicit service intents.
		startServiceIntent.setAction("com.alvilix.mlearning.transfer.TRANSFERSERVICE");
		startServiceIntent.setPackage(getPackageName());
		// BIND_AUTO_CREATE starts the service if it is not running and keeps it alive while this
		// activity is bound.
		bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 设置组件
	 */
	public final void setupViews() 
	{		
		// The handler is registered before any task is appended below, so progress for that new
		// task already reaches this activity.
		binder.setHandler(handler, updateItemMessage);
		
		/**
		 * 【返回】响应
		 */
		findViewById(R.id.offlines_btnback).setOnClickListener(new View.OnClickListener()  
		{	
			@Override
			public void onClick(View v) 
			{
				TransferActivity.this.finish();
			}
		});
		
		/**
		 * 【清除】响应
		 */
		findViewById(R.id.offlines_btnclear).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// 清除
				binder.removeTask(completed);
				
				// 刷新
				refreshList(completed);
			}
		});
		
		// 【正在执行】响应
		downingIcon = (ImageView)findViewById(R.id.imgview_downing);
		downingIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The guard skips a requery when the running tab is already shown; the completed
				// icon's handler below does the same the other way round.
				if(completed) 
				{
					completed = false;
					
					refreshList(completed);
				}
			}
		});
		
		// 【已完成】响应
		completedIcon = (ImageView)findViewById(R.id.imgview_down);
		completedIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				if(!completed) 
				{
					completed = true;
					
					refreshList(completed);
				}
			}
		});
		
		// 获取传送命令,是否需要传送新的文件
		Bundle bundle = getIntent().getExtras();
		// getInt returns 0, which is COMMAND_NONE, when the key is absent, so a task is added only
		// when command is 1. The intent must still carry extras, because bundle is dereferenced
		// directly.
		int command = bundle.getInt("command");
		if(command == COMMAND_NEWTASK) 
		{
			String courseid = bundle.getString("id");
			String jsname = bundle.getString("name");
			int jstype = bundle.getInt("type");
			// The task is appended before the first refreshList, so it already appears in the
			// running list and in its count.
			binder.appendTask(courseid, jsname, jstype);
		}
		
		listView = (ListView) findViewById(R.id.task_listview);
		refreshList(completed);
	}
	
	/**
	 * 刷新list view
	 * @param completed 是否查询已完成的任务
	 */
	public final void refreshList(boolean completed)
	{		
		// 查询所有课程信息
		List<TransferTask> task_list =  binder.queryTask(TransferService.QUERYTYPE_UNCOMPLETED);
		if(task_list == null) task_list = new ArrayList<TransferTask>();
		// Both lists are queried on every refresh because both counters are shown. UNCOMPLETED
		// feeds the running tab and COMPLETED the completed tab.
		List<TransferTask> task_list_completed =  binder.queryTask(TransferService.QUERYTYPE_COMPLETED);
		if(task_list_completed == null) task_list_completed = new ArrayList<TransferTask>();
		
		// 在listview显示课程信息
		TextView txtDowning = (TextView)findViewById(R.id.txt_downing);
		// Both counters are rewritten on every refresh, e.g. 2 running and 5 completed tasks give
		// 执行(2) and 完成(5).
		txtDowning.setText(String.format("执行(%d)", task_list.size()));
		TextView txtDown = (TextView)findViewById(R.id.txt_down);
		txtDown.setText(String.format("完成(%d)", task_list_completed.size()));
		
		// The parameter shadows the field of the same name; every caller here passes the field. A
		// new adapter is built on each refresh instead of updating the old one.
		if(completed) 
		{	
			TransferItemCompletedAdapter transferItemAdapterCompelted = new TransferItemCompletedAdapter(this, task_list_completed);
			this.listView.setAdapter(transferItemAdapterCompelted);
		}
		else 
		{
			TransferItemAdapter transferItemAdapter = new TransferItemAdapter(this, task_list);
			this.listView.setAdapter(transferItemAdapter);
		}
	}
	
	/**
	 * 解绑传送服务
	 */
	public final void unbindTransferService() 
	{
		// The handler is detached before unbinding so the service stops posting to this activity.
		// Without a connection yet there is no handler to detach, but the bind is still released.
		if(binder != null) binder.setHandler(null, 0);
		unbindService(serviceConnection);
	}
	
	/**
	 * 创建界面并绑定传送服务
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_layout);
		bindToTransferService();
	}
	
	/**
	 * Activity销毁时，执行
	 */
	@Override
	public void onDestroy() 
	{
		// onServiceConnected may not have run yet; unbindTransferService then only releases the bind.
		unbindTransferService();
		super.onDestroy();
	}
	
	public void update_item(TransferTask task) 
	{
		LinearLayout course_list = (LinearLayout)findViewById(R.id.root);
		// The search is limited to R.id.root; when no item carries this course id, the method
		// returns without changing anything.
		RelativeLayout item_layout = (RelativeLayout)course_list.findViewWithTag(task.courseid);
		if(item_layout == null) return;
		ProgressBar progress = (ProgressBar)item_layout.findViewById(R.id.course_progress);
		progress.setProgress(task.percent);
		TextView percent_info = (TextView)item_layout.findViewById(R.id.course_percent);
		percent_info.setText(task.percent + "%");
	}
	
	public void update_item(String courseid, int percent) 
	{
		// The adapters tag each row with its courseid in getView, so a shown row can be found by
		// tag under R.id.offline. With no match the update is dropped, and the new percent only
		// appears after the next refreshList.
		LinearLayout course_list = (LinearLayout)findViewById(R.id.offline);
		RelativeLayout item_layout = (RelativeLayout)course_list.findViewWithTag(courseid);
		if(item_layout == null) return;
		ProgressBar progress = (ProgressBar)item_layout.findViewById(R.id.course_progress);
		progress.setProgress(percent);
		TextView percent_info = (TextView)item_layout.findViewById(R.id.course_percent);
		percent_info.setText(percent + "%");
	}
}
