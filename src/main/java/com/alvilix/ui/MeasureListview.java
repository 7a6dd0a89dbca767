/*
 * A ListView that reports its full content height, so a surrounding scroll container scrolls it
 * instead of the list scrolling itself.
 */
package com.alvilix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 功能说明：展开全部高度的ListView，用于嵌套在其他滚动容器中。
 */
public class MeasureListview extends ListView {

    public MeasureListview(Context context) {
        super(context);
    }

    public MeasureListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // 以最大可用高度测量，使列表完整展开
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so the size must fit in 30 bits.
        // MAX_VALUE >> 2 fits, and AT_MOST with it lets ListView measure every row and return
        // their summed height.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
