/*
 * Feeds a list of comments to a ListView, one row per entry, showing the commenter's name, the
 * time and the text. Entries are added with append and cleared with remove_all, and neither
 * refreshes the list. The caller must call notifyDataSetChanged afterwards, as the comment
 * fragment does once it has parsed a response.
 */
package com.solbemex.ycpx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

public class YcpxCourseCommentAdapter extends BaseAdapter {

    /**
     * Keeps the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public class ViewHolder {      
        public TextView usernameView;    
        public TextView timeView;    
        public TextView contentView;    
        public ImageView imageView;     
    }    
    
    public LayoutInflater inflater;
    public List<YcpxCourseCommentEntity> entities;
    
    public YcpxCourseCommentAdapter(Context context)
    {
    	inflater = LayoutInflater.from(context);
    	entities = new ArrayList<YcpxCourseCommentEntity>();
    }
    
    public void append(YcpxCourseCommentEntity entity)
    {
    	entities.add(entity);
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
		// The position doubles as the id, so ids do not stay attached to the same comment across
		// remove_all or reordering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	YcpxCourseCommentEntity entity = entities.get(position);
    	
        final ViewHolder holder;    	        
		// A null convertView means no row is available for reuse, so a new row is inflated and its
		// holder attached. Otherwise the holder stored in the tag is reused and only the three
		// texts are rebound.
		if (convertView == null) {    
            holder = new ViewHolder();     
            
            convertView = inflater.inflate(R.layout.learning_comment_item_layout, null);  
            holder.usernameView = (TextView)convertView.findViewById(R.id.learn_comment_username);  
            holder.timeView = (TextView)convertView.findViewById(R.id.learn_comment_ctime);  
            holder.contentView = (TextView)convertView.findViewById(R.id.learn_comment);  
     
            convertView.setTag(holder);      
        } else {    
        
            holder = (ViewHolder)convertView.getTag();     

        }  

        holder.usernameView.setText(entity.stuname);  
        holder.timeView.setText(entity.time);  
        holder.contentView.setText(entity.content); 
        
        return convertView;
	}
	
	public void remove_all()
	{
		entities.clear();
	}
}
