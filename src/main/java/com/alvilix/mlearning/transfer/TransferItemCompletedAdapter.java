/*
 * Feeds the completed-tasks list with a simpler row that shows only the task name and a play
 * button. It works like TransferItemAdapter: a list of tasks indexed by position, with row views
 * recycled through convertView.
 */
package com.alvilix.mlearning.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.List;

public class TransferItemCompletedAdapter extends BaseAdapter 
{
	public Context context;
	public List<TransferTask> tasks;
	public ListView listView;
	
	public TransferItemCompletedAdapter(Context context,List<TransferTask> tasks) 
	{
		this.context = context;
		this.tasks = tasks;
	}
	
	@Override
	public int getCount() 
	{
		// A null list would throw here; refreshList always passes a list, empty when nothing is
		// completed.
		return tasks.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position serves as the id because tasks are keyed by a string courseid, not a
		// number.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		
		if(view == null) 
		{
			view = LayoutInflater.from(context).inflate(R.layout.transfer_item_completed_layout, null);
		}
		
		// 显示信息
		String courseid = tasks.get(position).courseid; 
		int type = tasks.get(position).type;
		TextView title = (TextView)view.findViewById(R.id.course_title);
		// The title is rebound on every call, so a recycled row shows the name for its new
		// position.
		title.setText(tasks.get(position).jsname);

		Button ready = (Button)view.findViewById(R.id.course_play);
		ready.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			}
		});

		return view;
	}
}
