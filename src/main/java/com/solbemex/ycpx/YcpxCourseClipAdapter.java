/*
 * Feeds the clip list view: each row shows the clip name, its length in minutes, and either a
 * progress percentage or a type label, and the row at currentPosition is drawn in a different text
 * color. Owners replace the rows with init and change them through setCurrentItem and
 * setItemPercent. None of these methods redraws the list, so the caller follows them with
 * notifyDataSetChanged.
 */
package com.solbemex.ycpx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

public class YcpxCourseClipAdapter extends BaseAdapter {

	/**
	 * Public, and replaced by the caller's own list in init.
	 */
	public List<YcpxCourseClipEntity> items = new ArrayList<YcpxCourseClipEntity>();
	public LayoutInflater inflater;
	/**
	 * -1 means no row is highlighted; init resets to it.
	 */
	public int currentPosition = -1;
	public class ViewHolder {
        public TextView nameView;   
        public TextView totalTimeView;
        public TextView percentView;
}
	
	public YcpxCourseClipAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Only the upper bound is checked here.
		if ( position >= items.size() ) {
			return null;
		}
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder viewHolder;
        
        YcpxCourseClipEntity itemdata = items.get(position);
        
        // Views are looked up once per inflated row and kept in its tag, so recycled rows reuse
        // the holder.
        if (convertView == null) {
        	viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.ycpx_clip_item_layout, null);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.clicp_name);
            viewHolder.totalTimeView = (TextView)convertView.findViewById(R.id.clicp_totaltime);
            viewHolder.percentView = (TextView)convertView.findViewById(R.id.clicp_percent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        
        if ( position == currentPosition ) {
	        viewHolder.nameView.setTextColor(0xff1173cb);
	        viewHolder.totalTimeView.setTextColor(0xff1173cb);
	        viewHolder.percentView.setTextColor(0xff1173cb);
        } else {
	        viewHolder.nameView.setTextColor(0xff444444);
	        viewHolder.totalTimeView.setTextColor(0xff444444);
	        viewHolder.percentView.setTextColor(0xff444444);
        }
        viewHolder.nameView.setText(itemdata.couwarename);
        viewHolder.totalTimeView.setText("课件时长：" + itemdata.kjsc + "分钟");
        
        // Progress is shown for type 1 or 2, or when xxjd is above 0. Type 1 with xxjd 0 shows 0%.
        // Type 3 with xxjd 0 shows getTypeNameString(3). Type 0 with xxjd 0 shows nothing.
        if ( itemdata.type != 1 
        		&& itemdata.type != 2
        		&& itemdata.xxjd <= 0 ) {
	        if ( itemdata.type == 0 ) {
	        	viewHolder.percentView.setText("");        	
	        } else {
	        	viewHolder.percentView.setText(YcpxCourseClipEntity.getTypeNameString(itemdata.type));
	        }
        } else {
            viewHolder.percentView.setText("学习进度：" + itemdata.xxjd + "%");
        }
 
		return convertView;
	}
	
	public static String getTimeFromInt(int len)  {  
		
		if ( len <= 0 ) {
			return "0:00";
		}
	    // len is in minutes and the result has no seconds: len 5 gives 5*60*1000/1000/60 = 5
	    // minutes, and 300 % 60 = 0 is padded to "00", giving "5:00".
	    return String.valueOf(len* 60*1000/1000/60)+ ":" + ((len* 60*1000/1000)%60 >= 10 ? String.valueOf(len* 60*1000/1000%60):"0" + String.valueOf(len* 60*1000/1000%60));  
	}
	
	/**
	 * Keeps the given list itself, not a copy. A different previous list is cleared first, so an
	 * earlier caller's list ends up empty; the same list passed again keeps its rows.
	 */
	public void init(List<YcpxCourseClipEntity> items) {
		if (this.items != items)
			this.items.clear();
		this.items = items;
		
		// The highlight is cleared because an old position may not exist in the new list.
		currentPosition = -1;
	}

	public void setCurrentItem(int position) {
		if ( position >= 0 && position < items.size() ) {
			currentPosition = position;
		} else {
			currentPosition = -1;
		}
	}
	
	public int getItemType(int position) {
		if ( position >= 0 && position < items.size() ) {
			return items.get(position).type;
		}
		
		return 0;
	}
	
	public int getItemPercent(int position) {
		if ( position >= 0 && position < items.size() ) {
			return items.get(position).xxjd;
		}
		
		return 0;
	}
	
	public void setItemPercent(int position, int type, int percent) {
		if ( position >= 0 && position < items.size() ) {
			YcpxCourseClipEntity entity = items.get(position);
			entity.type = type;
			// The entity is changed in place; the set call stores the same object back.
			entity.xxjd = percent;
			
			items.set(position, entity);
		}
	}
	
	
	public int findCourse(String couwareid) {
		// Linear scan that returns the first row whose couwareid matches, or -1 when none does.
		for ( int i=0;i<items.size();i++ ) {
			YcpxCourseClipEntity entity = items.get(i);
			if ( entity.couwareid.equals(couwareid) ) {
				return i;
			}
		}
		
		return -1;
	}
}
