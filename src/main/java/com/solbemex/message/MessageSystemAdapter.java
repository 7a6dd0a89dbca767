/*
 * Backs a list view with a caller-supplied list of message entities, showing each one's title and
 * content in a recycled row layout. The list is held by reference, so append changes the caller's
 * list, and the view refreshes only when the caller then calls notifyDataSetChanged.
 */
package com.solbemex.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.alvilix.service.MessageEntity;

import java.util.List;

public class MessageSystemAdapter extends BaseAdapter 
{
	public List<MessageEntity> entities;
	public LayoutInflater inflater;
    
    public MessageSystemAdapter(Context context,List<MessageEntity> _entities) 
    {
    	entities = _entities;
    	inflater = LayoutInflater.from(context);
    }
    
    /**
     * Position 0 prepends; any other value appends at the end rather than being used as an index,
     * so append(e, 1) adds e after the last item.
     */
    public void append(MessageEntity entity,int insert_position)
    {
    	if (insert_position == 0) 
    	{
    		entities.add(0, entity);
		}
    	else {
    		entities.add(entity);
		}
    }
    
    @Override
    public int getCount() {
        return entities.size();
    }
	@Override
	public Object getItem(int position) 
	{
		return entities.get(position);
	}
	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, so ids move when items are prepended.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	     ViewHolder holder = null;
	     MessageEntity entity = entities.get(position);
	     // A row is inflated only when none is offered for reuse; a reused row carries its holder
	     // in the tag, which saves the findViewById lookups on each bind.
	     if (convertView == null) 
	     {
	         holder=new ViewHolder();  
	         convertView = inflater.inflate(R.layout.message_notify_item_layout, parent,false);
	         holder.titleView = (TextView)convertView.findViewById(R.id.message_title);
	         holder.descriptionView = (TextView)convertView.findViewById(R.id.message_description);
	         convertView.setTag(holder);
	     }

	     else 
	     {
	    	 holder = (ViewHolder)convertView.getTag();
	     }
	     
	     holder.titleView.setText(entity.title);
	     holder.descriptionView.setText(entity.content);
	     return convertView;
	}
	
    public final class ViewHolder 
    {
    	public TextView titleView;
    	public TextView descriptionView;

    	private ViewHolder() {}
    }
}
