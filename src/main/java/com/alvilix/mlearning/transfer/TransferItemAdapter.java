/*
 * Feeds the running-tasks list. Each row shows a task's name and progress and is tagged with its
 * courseid, so TransferActivity can find the row by tag and update its progress in place.
 */
package com.alvilix.mlearning.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.List;

public class TransferItemAdapter extends BaseAdapter 
{
	public Context context;
	public List<TransferTask> tasks;
	public ListView listView;
	
	public TransferItemAdapter(Context context,List<TransferTask> tasks) 
	{
		this.context = context;
		this.tasks = tasks;
	}
	
	@Override
	public int getCount() 
	{
		// tasks must not be null; TransferActivity replaces a null query result with an empty list
		// before it builds this adapter.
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		
		// A recycled convertView is reused, so every field below is set again for each position;
		// otherwise the row would still show the earlier task's data.
		if(view == null) 
		{
			view = LayoutInflater.from(context).inflate(R.layout.transfer_item_layout, null);
		}
		
		// 显示信息
		TextView title = (TextView)view.findViewById(R.id.course_title);
		ProgressBar progress = (ProgressBar)view.findViewById(R.id.course_progress);
		TextView description = (TextView)view.findViewById(R.id.course_description);
		Button download = (Button)view.findViewById(R.id.course_start);
		TextView percent = (TextView)view.findViewById(R.id.course_percent);
		// The tag is reset on every bind, so a recycled row is found under the courseid of the
		// task it now shows.
		view.setTag(tasks.get(position).courseid);
		percent.getText().toString();
		title.setText(tasks.get(position).jsname);
		// The text here is the bare number, e.g. 40, while create_item writes 40%.
		percent.setText(String.valueOf(tasks.get(position).percent));

		progress.setProgress(tasks.get(position).percent);
		download.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			}
		});

		return view;
	}
}
