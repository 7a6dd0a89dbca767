/*
 * Supplies rows for a list of training classes: each row shows a class's zymc, its name, a "start
 * - end" date range and a picture that the shared ImageLoader loads in the background. The list
 * starts empty and init replaces it as a whole. getView reuses recycled rows through a ViewHolder
 * stored in each row's tag, so the child views are looked up only once per inflated row.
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

public class YcpxClassAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	public List<YcpxClassEntity> entities;
	/**
	 * One options object serves every row. The stub image shows while a picture loads, the default
	 * photo shows when picurl is empty and the error image shows on failure. Loaded pictures are
	 * cached both in memory and on disk.
	 */
	public DisplayImageOptions imageOptions;

	public YcpxClassAdapter(Context context)
	{
        inflater = LayoutInflater.from(context);
        entities = new ArrayList<YcpxClassEntity>();
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.image_loader_stub)
                .showImageForEmptyUri(R.drawable.info_default_photo)
                .showImageOnFail(R.drawable.image_loader_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across a call to init.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		YcpxClassEntity entity = entities.get(position);
		
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.ycpx_class_item_layout, parent, false);
			holder.nameView = (TextView) convertView.findViewById(R.id.training_item_name);
			holder.typeView = (TextView) convertView.findViewById(R.id.training_item_type);
			holder.imageView = (ImageView) convertView.findViewById(R.id.training_item_image);
			holder.dateView = (TextView) convertView.findViewById(R.id.training_item_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.typeView.setText(entity.zymc);
		holder.nameView.setText(entity.classname);
		holder.dateView.setText(entity.startdate + " - " + entity.enddate);
		// Rows are recycled, so a reused row keeps its old picture until the loader replaces it
		// with picurl or one of the placeholders.
		ImageLoader.getInstance().displayImage(entity.picurl, holder.imageView, imageOptions);
		return convertView;
	}

	/**
	 * Stores a reference to the caller's list rather than a copy, so later changes to that list
	 * show up in the adapter. Callers still have to call notifyDataSetChanged to redraw.
	 */
	public void init(List<YcpxClassEntity> elist)
	{
		entities = elist;
	}

	public final class ViewHolder {
		public TextView nameView;
		public TextView typeView;
		public TextView dateView;
		public ImageView imageView;

		private ViewHolder() {}
	}
}
