/*
 * Draws a horizontal coverage bar: a gray background over the whole view, then a cyan rectangle
 * for each segment that the PlayerCoverage reports as completed. Both constructors create the
 * paint and the coverage before init configures the coverage. onSizeChanged stores the size that
 * onDraw scales the segments to. The setters that change the coverage call invalidate so the bar
 * repaints.
 */
package com.tencent.liteav.demo.superplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.alvilix.common.player.PlayerCoverage;

public class SuperPlayerProgressView extends View {
    private static final String TAG = "MeasureProgressView";
    private Paint mPaint;
    /**
     * Zero until onSizeChanged first runs, so a draw before layout paints nothing visible.
     */
    private int mHeight;
    private int mWidth;
    /**
     * Shared segment state: the setters write it and onDraw reads it on every repaint.
     */
    private PlayerCoverage mCoverage;

    public SuperPlayerProgressView(Context context) {
        super(context);
        mPaint = new Paint();
        mCoverage = new PlayerCoverage(100);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        // init must run after mCoverage is assigned, since it calls straight into it.
        init();
    }

    public SuperPlayerProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mCoverage = new PlayerCoverage(100);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        init();
    }

    public int getPercent() {
        return mCoverage.getPercent();
    }

    public String getValue() {
        return mCoverage.getString();
    }

    public void init() {
        mCoverage.reset(100);// 有效区域的长度为 100
        mCoverage.setRanger(0, 1000000);// 区域的范围为 0 到 1000000
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background is painted first so that completed segments land on top of it.
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(0f);
        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);

        for (int i = 0; i < mCoverage.getCount(); i++) {
            if (mCoverage.isCompleted(i)) {// 第 i 段已完成
                mPaint.setColor(Color.rgb(0x22, 0xFF, 0xFF));
                // Each segment gets width/count. Segment edges are rounded up so neighbouring
                // segments share a pixel border with no gaps. For example, at width 250 and count
                // 100, segment 0 spans 0 to 3 and segment 1 spans 3 to 5.
                int count = mCoverage.getCount();
                canvas.drawRect((mWidth * i + count - 1) / count, 0, (mWidth * (i + 1) + count - 1) / count, mHeight, mPaint);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;
    }

    public boolean setCompletePoint(long value) {
        boolean ret = mCoverage.setCompletePoint(value);

        // Repaints even when the coverage call returns false, and passes that result back
        // unchanged.
        invalidate();

        return ret;
    }

    public boolean setRanger(long start, long end) {
        // Unlike the other setters, this one does not call invalidate.
        return mCoverage.setRanger(start, end);
    }

    public boolean setValue(int value) {
        // Resets the coverage in the same way init does, then schedules a repaint.
        boolean ret = mCoverage.reset(value);

        invalidate();

        return ret;
    }

    public boolean setValue(String value, int percent) {
        boolean ret = mCoverage.reset(value, percent);

        invalidate();

        return ret;
    }
}
