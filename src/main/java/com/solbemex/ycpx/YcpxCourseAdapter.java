/*
 * Supplies rows for a course list; each row shows the lesson name, its uplinetime and a cover
 * image loaded through ImageLoader. init replaces the contents with the given list itself, append
 * adds one course at a time and remove_all empties the list. Each change needs
 * notifyDataSetChanged before it reaches the screen. Rows are reused through a ViewHolder kept in
 * each row's tag.
 */
package com.solbemex.ycpx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

public class YcpxCourseAdapter extends BaseAdapter {
	public Context context;
	public LayoutInflater inflater;
	public List<YcpxCourseEntity> entities;
	public DisplayImageOptions imageOptions;

	public YcpxCourseAdapter(Context context)
	{
		this.context = context;
        inflater = LayoutInflater.from(context);
        entities = new ArrayList<YcpxCourseEntity>();
        // Shows the stub while loading, the default photo for an empty coupicurl and the error
        // image on failure, with caching in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.image_loader_stub)
                .showImageForEmptyUri(R.drawable.info_default_photo)
                .showImageOnFail(R.drawable.image_loader_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
	}

	/**
	 * Adds to whatever list is current. If that list came from init, the caller's list grows too.
	 */
	public void append(YcpxCourseEntity entity) {
		entities.add(entity);
	}

	@Override
	public synchronized int getCount() {
		return entities.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		YcpxCourseEntity entity = entities.get(position);
		
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.learning_course_item_layout, parent, false);
			holder.titleView = (TextView) convertView.findViewById(R.id.learning_item_title);
			holder.ctimeView = (TextView) convertView.findViewById(R.id.learning_item_ctime);
			holder.imageView = (ImageView) convertView.findViewById(R.id.learning_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// lessonname fills the title and uplinetime fills the time line, exactly as stored.
		holder.titleView.setText(entity.lessonname);
		holder.ctimeView.setText(entity.uplinetime);
		ImageLoader.getInstance().displayImage(entity.coupicurl, holder.imageView, imageOptions);
		return convertView;
	}

	/**
	 * Keeps the caller's list itself and does not copy it.
	 */
	public void init(List<YcpxCourseEntity> elist) {
		entities = elist;
	}

	/**
	 * Clears the current list in place, so after init it also empties the list the caller passed
	 * in.
	 */
	public void remove_all() {
		entities.clear();
	}

	public final class ViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public TextView countView;
		public TextView statusView;
		public TextView scoreView;
		public TextView progressView;
		public TextView teacherView;
		public TextView ctimeView;
		public ImageView imageView;

		private ViewHolder() {}
	}
}
