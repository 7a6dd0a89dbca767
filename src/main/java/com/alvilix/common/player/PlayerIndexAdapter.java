/*
 * Supplies list rows for PlayerIndexItem entries. init_list sets the backing list, and getView
 * builds a new TextView for each row from that list's item, indenting it by level, showing caption
 * and tagging it with value.
 */
package com.alvilix.common.player;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PlayerIndexAdapter extends BaseAdapter {
    public Context context;
    public List<PlayerIndexItem> items = new ArrayList<>();

    public PlayerIndexAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            PlayerIndexItem item = items.get(position);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(context);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Left padding grows by 40 pixels per level, so level 2 indents 80.
            textView.setPadding(item.level * 40, 4, 0, 4);
            textView.setText(item.caption);
            textView.setTag(item.value);
            textView.setTextSize(16);
            return textView;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A null source becomes an empty list; otherwise the given list object itself is stored, not
     * copied.
     */
    public void init_list(List<PlayerIndexItem> dataSource) {
        if (null == dataSource)
            items = new ArrayList<>();
        else
            items = dataSource;
    }
}
