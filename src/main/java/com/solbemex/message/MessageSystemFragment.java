/*
 * Lists system messages from the learning service's message manager in a pull-to-refresh list,
 * paging by message id. onCreateView wires up the list, binds the service and registers a
 * broadcast receiver, and onDestroy releases the last two. Once the service connects,
 * update_notify_list loads the first page; a pull-down or a data broadcast fetches entries from
 * the head of the list, and reaching the last item fetches more from its tail. Tapping an item
 * marks it read and opens the detail activity.
 */
package com.solbemex.message;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvilix.mlearning.R;
import com.alvilix.service.LearningService;
import com.alvilix.service.MessageEntity;
import com.alvilix.service.MessageManager;

import java.util.List;

public class MessageSystemFragment extends Fragment
{
	private String	fragment_title = null;

	/**
	 * Both this and message_manager stay null until the service connects and go back to null on
	 * disconnect; update_notify_list does nothing while the manager is null.
	 */
	private LearningService.LearningServiceBinder notify_binder = null;
	private PullToRefreshListView mPullRefreshListView;
    private MessageSystemAdapter mAdapter;
    private NotifyReceiver notify_receiver;
	private MessageManager message_manager = null;
	private ServiceConnection connection = null;

    public static MessageSystemFragment newInstance(String title)
	{
		Bundle args = new Bundle();
		args.putString("title", title);

		MessageSystemFragment fragment = new MessageSystemFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = this.getArguments();
		if (arguments != null)
		{
			fragment_title = arguments.getString("title");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.message_notify_layout, container, false);
		// The in-layout title row is shown only when a non-null title argument was given.
		if (fragment_title == null){
			v.findViewById(R.id.message_layout_title).setVisibility(View.GONE);
		}
		else{
			v.findViewById(R.id.message_layout_title).setVisibility(View.VISIBLE);
			TextView titleView = (TextView)v.findViewById(com.alvilix.common.R.id.common_title_name);
			titleView.setText(fragment_title);
		}
		
		mPullRefreshListView = (PullToRefreshListView)v.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = DateUtils.formatDateTime(MessageSystemFragment.this.getActivity(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Status 0 pages from the first entry and prepends the results. The query returns
				// its list directly, so the refresh indicator can be closed right after.
				update_notify_list(0);
				mPullRefreshListView.onRefreshComplete();
			}
		});

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Status 1 pages from the last entry and appends the results.
				update_notify_list(1);
			}
		});
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				Adapter adpter = parent.getAdapter();
				MessageEntity entity = (MessageEntity)adpter.getItem(position);
				if (entity == null){
					return;
				}
				// Marking as read is skipped while the service is not connected, but the detail
				// screen still opens.
				if (message_manager != null)
					message_manager.set_isread(entity.mid);
				
				Intent intent = new Intent(MessageSystemFragment.this.getActivity(),MessageSystemDetailActivity.class);
				Bundle bundle = new Bundle();
				// The detail screen gets a fixed title plus the entity's content; the entity's own
				// title is not passed.
				bundle.putString("title", "系统消息");
				bundle.putString("content", entity.content);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		Intent intent = new Intent();
		intent.setAction("com.alvilix.service.LEARNINGSERVICE");
		// Limiting the implicit action to this app's package makes it resolvable by bindService,
		// which newer Android versions require.
		intent.setPackage(getActivity().getPackageName());
		getActivity().bindService(intent, connection = new ServiceConnection() 
		{
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				notify_binder = null;
				message_manager = null;
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				notify_binder = (LearningService.LearningServiceBinder)service;
				if (notify_binder != null){
					message_manager = notify_binder.getMessageManager();
				}
				// On the first connection the adapter is absent, so this takes the initial-page
				// branch whatever the status.
				update_notify_list(1);
			}
		}, Context.BIND_AUTO_CREATE);

        notify_receiver = new NotifyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alvilix.service.message");
        getActivity().registerReceiver(notify_receiver, filter);
        
		return v;
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the registration and the binding in onCreateView.
		getActivity().unregisterReceiver(notify_receiver);
		getActivity().unbindService(connection);
		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

    /**
     * Status 0 fetches relative to the first entry and prepends; any other value fetches relative
     * to the last entry and appends. With 20 entries loaded, reaching the bottom calls
     * query(lastMid, 20, 1) and appends up to 20 more.
     */
    public void update_notify_list(int status)
    {
    	if (message_manager == null)
			return;
    	
    	// An empty adapter is replaced instead of extended, so if the first page came back empty,
    	// every later call asks for the first page again.
    	if (mAdapter == null || mAdapter.getCount() == 0)
    	{
			// Fetches a first page of at most 20 entries and installs a new adapter on it.
			List<MessageEntity> listMessage = message_manager.query(-1, 20, 1);
	    	mAdapter = new MessageSystemAdapter(getActivity(),listMessage);
			mPullRefreshListView.setAdapter(mAdapter);
			return;
    	}
    	
		MessageEntity entity;
		if (status == 0) 
		{
			entity = (MessageEntity)mAdapter.getItem(0);
		}
		else
		{
			entity = (MessageEntity)mAdapter.getItem(mAdapter.getCount() - 1);
		}
		
		
		// For status 0 each result is put at index 0 in turn, so the batch ends up reversed: a
		// batch [a, b] gives b, a, then the old head.
		List<MessageEntity> tempMessage = message_manager.query(entity.mid, 20, status);
		int count = 0;
		while(count < tempMessage.size())
		{
			MessageEntity temp = tempMessage.get(count);
			mAdapter.append(temp, status);
			count += 1;
		}
		
		// An empty batch leaves the list untouched; the list keeps its adapter and scroll position.
		if (tempMessage.size() != 0)
		{
			mAdapter.notifyDataSetChanged();
		}
    }

    public class NotifyReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int type = intent.getIntExtra("type", 0);
			// Only data broadcasts act; other types are ignored. A data broadcast fetches from the
			// head, as a pull-down does.
			if(type == MessageManager.MESSAGE_BROADCAST_TYPE_DATA){
				update_notify_list(0);
			}
		}
	}
}
