package com.miremex.iosdialog.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.miremex.iosdialog.library.adapter.ScrollPickerAdapter;

/**
 * A vertical list that settles with one row in its middle and reports that row to its
 * {@link ScrollPickerAdapter} when a scroll ends and after each layout. With a ScrollPickerAdapter
 * it is exactly as high as the adapter's visible rows.
 */
public class ScrollPickerView extends RecyclerView {
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();

    public ScrollPickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (getAdapter() instanceof ScrollPickerAdapter) {
            ScrollPickerAdapter<?> adapter = (ScrollPickerAdapter<?>) getAdapter();
            heightSpec = MeasureSpec.makeMeasureSpec(adapter.getItemHeight() * adapter.getVisibleItemCount(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        notifySelected();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            notifySelected();
        }
    }

    private void notifySelected() {
        if (!(getAdapter() instanceof ScrollPickerAdapter) || getLayoutManager() == null) {
            return;
        }
        View view = snapHelper.findSnapView(getLayoutManager());
        if (view != null) {
            ((ScrollPickerAdapter<?>) getAdapter()).onSelected(view);
        }
    }
}
