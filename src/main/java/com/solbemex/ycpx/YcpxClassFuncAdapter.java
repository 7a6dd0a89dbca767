/*
 * Supplies rows for a class's function menu; each row shows an entry's name and an image loaded
 * through ImageLoader. init replaces the contents with a copy of the given list, and append adds
 * entries to the current list. getView reuses rows through a ViewHolder kept in each row's tag.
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

public class YcpxClassFuncAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	public List<YcpxClassFuncEntity> entities;
	public DisplayImageOptions imageOptions;

	public YcpxClassFuncAdapter(Context context)
	{
        inflater = LayoutInflater.from(context);
        entities = new ArrayList<YcpxClassFuncEntity>();
        // Shows the stub while loading, the default photo for an empty image and the error image
        // on failure, with caching in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.image_loader_stub)
                .showImageForEmptyUri(R.drawable.info_default_photo)
                .showImageOnFail(R.drawable.image_loader_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
	}

	/**
	 * Adds the entries in order to the current list. Callers must call notifyDataSetChanged before
	 * they appear on screen.
	 */
	public void append(List<YcpxClassFuncEntity> elist) {
		for (YcpxClassFuncEntity entity : elist) {
			entities.add(entity);
		}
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
		YcpxClassFuncEntity entity = entities.get(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.ycpx_class_func_item_layout, parent, false);
			holder.nameView = (TextView) convertView.findViewById(R.id.training_function_name);
			holder.imageView = (ImageView) convertView.findViewById(R.id.training_function_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.nameView.setText(entity.name);
		// The entry's image field is the address passed to the loader.
		ImageLoader.getInstance().displayImage(entity.image, holder.imageView, imageOptions);

		return convertView;
	}

	/**
	 * Copies the entries into a fresh list, so later changes to the caller's list do not reach the
	 * adapter. Duplicates are kept as given.
	 */
	public void init(List<YcpxClassFuncEntity> elist) {
		entities = new ArrayList<YcpxClassFuncEntity>();
		for (YcpxClassFuncEntity entity : elist) {
			entities.add(entity);
		}
	}

	public final class ViewHolder {
		public TextView nameView;
		public ImageView imageView;

		private ViewHolder() {}
	}
}
