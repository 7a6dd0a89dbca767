/*
 * A ViewPager whose swiping can be turned off. When disabled, both touch overrides return false
 * without calling super, so swipes neither start nor move a page, while child views still get
 * their touches. Swiping is enabled by default.
 */
package com.alvilix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 功能说明：自定义Viewpager
 */
public class CustomViewPager extends ViewPager {
    //是否可以进行滑动
    private boolean isCanScroll = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置其是否能滑动换页
     *
     * @param isCanScroll 是否可以滑动
     */
    public void setScanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

    /**
     * 拦截触摸事件，不可滑动时不拦截
     * @param ev
     * @return
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so super is skipped entirely while scrolling is disabled.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    /**
     * 触摸事件，可滑动时才交给父类处理
     * @param ev
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}
