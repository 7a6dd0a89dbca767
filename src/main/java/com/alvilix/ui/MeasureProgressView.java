package com.alvilix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.alvilix.common.player.PlayerCoverage;

/**
 * 功能说明：自定义进度条
 */
public class MeasureProgressView extends View {
    public final static String tag = "MeasureProgressView";

    // 画笔
    public Paint paint = new Paint();
    // 视图宽
    public int viewWidth;
    // 视图高
    public int viewHeight;
    /**
     * The coverage is reset in init() to 100 slots and a range of 0 to 1000000.
     */
    public PlayerCoverage coverage = new PlayerCoverage(100);

    public MeasureProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        // 抗锯齿
        paint.setAntiAlias(true);
        this.init();
    }

    public MeasureProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        // 抗锯齿
        paint.setAntiAlias(true);
        this.init();
    }

    /**
     * 获取百分比
     * @return int百分比数值
     */
    public int getPercent(){
        return coverage.getPercent();
    }

    /**
     * 获取描述
     * @return
     */
    public String getValue(){
        return coverage.getString();
    }

    /**
     * 初始化处理
     */
    public void init(){
        // 全范围
        coverage.reset(100);
        coverage.setRanger(0, 1000000);
    }

    /**
     * Each of the count slots gets width/count of the view. Both edges are rounded up, so each right
     * edge equals the next left edge and no gaps appear. For width 250 and 100 slots, slot 3 spans
     * 8 to 10.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 灰色背景填充
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(0);
        // viewWidth and viewHeight stay 0 until onSizeChanged, so nothing visible is drawn before
        // layout.
        canvas.drawRect(0,0,viewWidth,viewHeight,paint);

        // 处理进度背景
        // 已完成
        int item = 0;
        while (item < coverage.getCount()){
            if (coverage.isCompleted(item)) {
                paint.setColor(Color.rgb(34, 255, 255));
                // 已完成背景，边界向上取整
                int count = coverage.getCount();
                canvas.drawRect((viewWidth * item + count - 1) / count, 0, (viewWidth * (item + 1) + count - 1) / count, viewHeight, paint);
            }
            item ++;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 记录视图尺寸
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * 设置下载点与进度
     * @param start 下载点
     * @return
     */
    public boolean setCompletePoint(long start){
        boolean flag = coverage.setCompletePoint(start);
        invalidate();
        return flag;
    }

    /**
     * 设置进度的有效范围
     * @param lower 下界
     * @param upper 上界
     * @return
     */
    public boolean setRanger(long lower, long upper){
        // Unlike the other setters, this does not call invalidate().
        return coverage.setRanger(lower, upper);
    }

    /**
     * 复原进度值
     * @param totalCount 下载点范围。
     * @return
     */
    public boolean setValue(int totalCount){
        boolean flag = coverage.reset(totalCount);
        invalidate();
        return flag;
    }

    /**
     * 设置进度状态，完成度
     * @param hex 描述
     * @param totalCount
     * @return
     */
    public boolean setValue(String hex, int totalCount){
        boolean flag = coverage.reset(hex, totalCount);
        invalidate();
        return flag;
    }
}
