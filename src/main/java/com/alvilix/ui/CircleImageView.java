/*
 * Draws its image as a circle, cropped and centred like CENTER_CROP, with an optional
 * sweep-gradient ring and an optional text badge along the bottom. Every image setter keeps a
 * bitmap of the image and calls updateShader. updateShader builds a BitmapShader, derives the ring
 * and image circles from the view size and border width, and fits the bitmap through
 * updateShaderMatrix. onDraw then paints those circles. Calls that arrive before init() only set
 * pendingSetup, and init() replays them once.
 */
package com.alvilix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 功能说明：圆形图像
 */
public class CircleImageView extends ImageView {
    public static final ScaleType defaultScaleType = ScaleType.CENTER_CROP;
    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * Side length of the bitmap made for drawables that have no intrinsic size.
     */
    public static final int colorBitmapSize = 2;
    public static final int defaultBorderWidth = 0;
    public static final int defaultBorderColor = Color.BLACK;

    // 构造可调的坐标系矩形；
    public final RectF imageRect = new RectF();
    /**
     * Spans the whole view; it is also the oval for the badge arc.
     */
    public final RectF borderRect = new RectF();
    // 缩放的矩阵；
    public final Matrix shaderMatrix = new Matrix();
    // 控件、绘图画笔！
    public final Paint imagePaint = new Paint();
    public final Paint borderPaint = new Paint();
    // 边框变量
    public int borderColor = Color.BLACK;
    public float borderRadius;
    public float imageRadius;

    public BitmapShader shader;
    // 准备好的参数：
    public Bitmap sourceBitmap;
    public int bitmapWidth;
    public int bitmapHeight;
    /**
     * False until init(). This field and pendingSetup have no initializers, so values written
     * during the ImageView constructor survive field initialisation.
     */
    public boolean ready;
    public boolean pendingSetup;
    public int borderWidth = defaultBorderWidth;

    // 角标画笔
    public final Paint flagBackgroundPaint = new Paint();
    public final TextPaint flagTextPaint = new TextPaint();
    public Rect flagTextBounds;
    public boolean showFlag = false;
    public Shader gradientShader = null;
    public String flagText;

    /**
     * 特例构造函数
     * @param context
     */
    public CircleImageView(Context context) {
        super(context);
        flagTextBounds = new Rect();
        this.init();
    }

    /**
     * 构造函数
     * @param context
     * @param attrs
     */
    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 构造函数
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The ImageView constructor can call the overridden setImageDrawable for an image given in
        // attributes. At that point ready is still false, so updateShader only sets pendingSetup,
        // which init() then honours.
        super(context, attrs, defStyleAttr);
        flagTextBounds = new Rect();
        this.init();
    }

    /**
     * 通过Drawlable类型获得Bitmap
     * @param drawable
     * @return
     */
    public final Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable hands back its own bitmap without any drawing.
            return ((BitmapDrawable)drawable).getBitmap();
        } else {
            Bitmap bitmap;
            try {
                if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                    // A ColorDrawable, like a shape without a size, has no fixed size, so a 2×2
                    // bitmap is enough for the shader to stretch.
                    bitmap = Bitmap.createBitmap(colorBitmapSize, colorBitmapSize, bitmapConfig);
                } else {
                    int bitmapWidth = drawable.getIntrinsicWidth();
                    int bitmapHeight = drawable.getIntrinsicHeight();
                    bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, bitmapConfig);
                }

                // 从Bitmap中创建画布
                Canvas canvas = new Canvas(bitmap);
                // 新生成的画布的边界范围是被填满的。
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                //将图案复制到新的画布里边。
                drawable.draw(canvas);
                return bitmap;
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the result is null, and updateShader then returns before
                // changing the paints.
                return null;
            }
        }
    }

    /**
     * 初始化：固定缩放类型，并处理延迟的着色器更新
     */
    public final void init() {
        // Calls the super method because this class's setScaleType only validates and never
        // forwards.
        super.setScaleType(defaultScaleType);
        // 可用的变量更新为真
        this.ready = true;
        // 尝试更新Shader
        if (this.pendingSetup) {
            this.updateShader();
            // 更新完成后，后期的事务不再更新。
            this.pendingSetup = false;
        }

    }

    /**
     * 公共函数，获取边界颜色
     * @return
     */
    public int getBorderColor() {
        return this.borderColor;
    }

    /**
     * 获取边框宽度
     * @return
     */
    public int getBorderWidth() {
        return this.borderWidth;
    }

    /**
     * 获取剪切模式
     * @return
     */
    public ScaleType getScaleType() {
        // Always CENTER_CROP, the only value setScaleType accepts.
        return defaultScaleType;
    }

    /**
     * 重载绘图函数：绘制内部、外部边界
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (this.getDrawable() != null) {
            // Uses integer halves: for a width of 101 the centre x is 50. imagePaint's shader
            // supplies the pixels.
            canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, this.imageRadius, this.imagePaint);
            if (this.borderWidth != 0) {
                // The saved state is restored after the ring, so the badge is drawn unrotated.
                canvas.save();
                // 旋转20度后绘制边框
                canvas.rotate(20f, this.getWidth() / 2, this.getHeight() / 2);
                // With the canvas turned 20 degrees about the centre, the point where the sweep
                // gradient's end meets its start moves off 3 o'clock.
                canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, this.borderRadius, this.borderPaint);
                canvas.restore();
            }
            // The badge needs both showFlag and non-null flagText. Its arc runs clockwise from 40
            // to 140 degrees in borderRect, across the bottom. Because useCenter is false, the
            // region between the arc and its chord is filled.
            if (this.showFlag && this.flagText != null) {
                // 绘制底部的角标背景弧
                canvas.drawArc(this.borderRect, 40f, 100f, false, this.flagBackgroundPaint);
                TextPaint textPaint = this.flagTextPaint;
                String text = this.flagText;
                int textLength = this.flagText.length();
                // The measured height of the text feeds the baseline computed below.
                textPaint.getTextBounds(text, 0, textLength, this.flagTextBounds);

                // 将文字摆放在角标区域内。
                float y = this.flagTextBounds.height() / 3 + ((float)Math.cos(0.8726646304130554D) + 3f) * this.getHeight() / 4f;
                // flagTextPaint is centre-aligned in updateShader, so x marks the middle of the
                // text.
                canvas.drawText(this.flagText, this.getWidth() / 2, y, this.flagTextPaint);
            }
        }
    }

    /**
     * 重载变换视图事件：
     * @param w 视图宽度
     * @param h 视图高度
     * @param oldw 原始宽度
     * @param oldh 原始高度
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The circles and the matrix depend on width and height, so they are recomputed.
        this.updateShader();
    }

    /**
     * 重写设置边界调整：不支持调整视图边界
     * @param adjustViewBounds
     */
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // false is accepted but never passed on to ImageView.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    /**
     * 公共设置边框颜色函数
     * @param borderColor
     */
    public void setBorderColor(int borderColor) {
        // Equal colours are a no-op. After updateShader, borderPaint also carries the gradient
        // shader, and with a shader set, Paint uses the colour only for alpha.
        if (borderColor != this.borderColor) {
            this.borderColor = borderColor;
            this.borderPaint.setColor(this.borderColor);
            this.invalidate();
        }
    }

    /**
     * 公共设置边框宽度函数
     * @param borderWidth 边框宽度
     */
    public void setBorderWidth(int borderWidth) {
        if (borderWidth != this.borderWidth) {
            this.borderWidth = borderWidth;
            // The radii and the matrix depend on the border width, so this does a full recompute
            // rather than just invalidate.
            this.updateShader();
        }
    }

    /**
     * 公共设置角标显示文字函数
     * @param flagText 设置的文字
     */
    public void setFlagText(String flagText) {
        // The text appears only while showFlag is true.
        this.flagText = flagText;
        this.invalidate();
    }

    /**
     * 重写设置图像函数：保存位图并更新着色器
     * @param bm
     */
    public void setImageBitmap(Bitmap bm) {
        // super runs first so getDrawable stays in step. The bitmap is kept as given, with no
        // conversion.
        super.setImageBitmap(bm);
        this.sourceBitmap = bm;
        this.updateShader();
    }

    /**
     * 重写设置图像函数：将Drawable转换为位图并更新着色器
     * @param drawable
     */
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // drawableToBitmap returns null for a null drawable or on OutOfMemoryError, and then
        // updateShader leaves the paints as they were.
        this.sourceBitmap = this.drawableToBitmap(drawable);
        this.updateShader();
    }

    /**
     * 重写设置图像资源函数：转换为位图并更新着色器
     * @param resId the resource identifier of the drawable
     */
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // After super, getDrawable returns the drawable loaded from the resource.
        this.sourceBitmap = this.drawableToBitmap(this.getDrawable());
        this.updateShader();
    }

    /**
     * 重写设置图像Uri函数：转换为位图并更新着色器
     * @param uri the Uri of an image
     */
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        this.sourceBitmap = this.drawableToBitmap(this.getDrawable());
        this.updateShader();
    }

    /**
     * 设置默认的贴图样式
     * @param scaleType The desired scaling mode.
     */
    public void setScaleType(ScaleType scaleType) {
        // super is never called, so even CENTER_CROP changes nothing here; init() applied it
        // already.
        if (scaleType != defaultScaleType) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    /**
     * 设置角标显示函数
     * @param showFlag
     */
    public void setShowFlag(boolean showFlag) {
        this.showFlag = showFlag;
        this.invalidate();
    }

    /**
     * 内部的更新函数：
     * 生成不同的着色器
     * 厘清各贴图点位关系
     */
    public final void updateShader() {
        if (!this.ready) {
            // 没有准备好时暂时不继续
            this.pendingSetup = true;
        } else {
            // Without a bitmap the shader, radii and paints keep their previous values.
            if (this.sourceBitmap == null) {
                // 没贴图时返回
                return;
            }
            // bitmap 由 CLAMP 配置为静态着色器参数；
            this.shader = new BitmapShader(this.sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // imagePaint 上对 shader 做抗锯齿处理
            this.imagePaint.setAntiAlias(true);
            this.imagePaint.setShader(this.shader);
            // 配置 borderPaint 上完成其他配置
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setAntiAlias(true);
            this.borderPaint.setColor(this.borderColor);
            // A stroke is centred on its path, so half the width falls on each side of
            // borderRadius.
            this.borderPaint.setStrokeWidth(this.borderWidth);

            this.bitmapHeight = this.sourceBitmap.getHeight();
            this.bitmapWidth = this.sourceBitmap.getWidth();
            this.borderRect.set(0.0F, 0.0F, this.getWidth(), this.getHeight());
            // Worked example: a 200×200 view with borderWidth 10 gives borderRadius 95. The stroke
            // spans radius 90 to 100, so its outer edge stays inside the view.
            this.borderRadius = Math.min((this.borderRect.height() - this.borderWidth) / 2.0F, (this.borderRect.width() - this.borderWidth) / 2.0F);
            // With the same numbers imageRect runs from 10 to 190, so it is 180 wide, and
            // imageRadius 90 meets the ring's inner edge.
            this.imageRect.set(this.borderWidth, this.borderWidth, this.borderRect.width() - this.borderWidth, this.borderRect.height() - this.borderWidth);
            this.imageRadius = Math.min(this.imageRect.height() / 2.0F, this.imageRect.width() / 2.0F);

            // 角标画笔配置
            this.flagBackgroundPaint.setColor(1711276032);
            this.flagBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.flagTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.flagTextPaint.setTextAlign(Paint.Align.CENTER);
            this.flagTextPaint.setColor(Color.WHITE);
            // 18 is scaled by display density: at density 2.0 the text is 36 px.
            this.flagTextPaint.setTextSize(18 * this.getResources().getDisplayMetrics().density);

            // 边框渐变色
            this.gradientShader = new SweepGradient(this.getWidth() / 2, this.getHeight() / 2, new int[]{Color.rgb(255, 255, 255), Color.rgb(1, 209, 255)}, null);
            // Positions are null, so the two colours are spread evenly around the view centre.
            this.borderPaint.setShader(this.gradientShader);
            // Must follow creation of the shader, because updateShaderMatrix writes into
            // this.shader.
            this.updateShaderMatrix();
            this.invalidate();
        }
    }


    /**
     * 缩放几何关系的矩阵
     */
    public final void updateShaderMatrix() {
        // Passing null resets the matrix to identity, so repeated updates do not compound.
        this.shaderMatrix.set(null);
        float scale;
        float dx = 0.0F;
        float dy = 0.0F;
        // Compares the bitmap's aspect with imageRect's by cross-multiplying, which avoids
        // division. It is true when the bitmap is relatively wider.
        if (this.bitmapWidth * this.imageRect.height() > this.imageRect.width() * this.bitmapHeight) {
            // Example: a 400×200 bitmap in a 180×180 rect gives scale 0.9 and a scaled width of
            // 360, so dx is -90 and 90 px are cut from each side.
            scale = this.imageRect.height() / this.bitmapHeight;
            dx = (this.imageRect.width() - this.bitmapWidth * scale) * 0.5F;
        } else {
            // A relatively taller bitmap fills the width instead and is shifted vertically.
            scale = this.imageRect.width() / this.bitmapWidth;
            dy = (this.imageRect.height() - this.bitmapHeight * scale) * 0.5F;
        }

        this.shaderMatrix.setScale(scale, scale);
        // 四舍五入出值处理
        this.shaderMatrix.postTranslate((int)(dx + 0.5F) + this.borderWidth, (int)(dy + 0.5F) + this.borderWidth);
        // The shader samples the bitmap through this matrix, and the border offset added above
        // lines it up with imageRect.
        this.shader.setLocalMatrix(this.shaderMatrix);
    }
}
