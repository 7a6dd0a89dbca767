/*
 * A plain RecyclerView holder used as the common holder base by these adapters.
 */
package com.tencent.qcloud.tuiplayer.shortvideo.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
