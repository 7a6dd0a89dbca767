/*
 * Drives page changes on a ViewPager2 through its inner RecyclerView, which it reads by reflection
 * from the pager's private field at construction. selectPage sets the pager's current item and
 * then starts a smooth scroll to the same position, using a slow default scroller or one the
 * caller supplies. A missing field makes the constructor throw.
 */
package com.tencent.qcloud.tuiplayer.shortvideo.viewpager;

import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.tencent.liteav.base.util.LiteavLog;

import java.lang.reflect.Field;

public class ViewPagerHelper {
    private ViewPager2               viewPager;
    private RecyclerView             recyclerView;
    private RecyclerView.SmoothScroller smoothScroller;

    public ViewPagerHelper(ViewPager2 viewPager) {
        bindPager(viewPager);
    }

    private void bindPager(ViewPager2 viewPager) {
        try {
            this.viewPager = viewPager;
            Field field = ViewPager2.class.getDeclaredField("mRecyclerView");
            field.setAccessible(true);
            recyclerView = (RecyclerView) field.get(viewPager);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Wrapping the failure makes construction fail at once instead of leaving the
            // RecyclerView null.
            throw new RuntimeException(e);
        }
    }

    private void smoothScrollTo(int position) {
        // Built once and reused; setSmoothScroller replaces it and the replacement is used as
        // given.
        if (smoothScroller == null) {
            smoothScroller = new LinearSmoothScroller(viewPager.getContext()) {
                @Override
                public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // The result is milliseconds per pixel, so this is 25 ms per inch of travel;
                    // at 480 dpi it is about 0.052 ms per pixel.
                    return 25f / displayMetrics.densityDpi;
                }
            };
        }
        // The target is set on every call, so the reused scroller heads for the latest page.
        smoothScroller.setTargetPosition(position);
        if (recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
        } else {
            LiteavLog.e("ViewPagerHelper", "RecyclerView not have layerManager, please check params");
        }
    }

    public void selectPage(int index) {
        viewPager.setCurrentItem(index);
        smoothScrollTo(index);
    }

    public void setSmoothScroller(LinearSmoothScroller smoothScroller) {
        this.smoothScroller = smoothScroller;
    }

    public RecyclerView getRecyclerView() {
        if (recyclerView == null) {
            throw new IllegalArgumentException("ViewPagerHelper is not attached, please attached first");
        }
        return recyclerView;
    }
}
