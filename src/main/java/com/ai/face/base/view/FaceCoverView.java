/*
 * Draws an opaque background with a circular hole whose radius grows from zero to the measured
 * circle size. It also draws a hint line above the hole and an optional ring around it that shows
 * progress. The constructor reads styled attributes, builds the paints and starts a background
 * timer; while the view is shown, each tick widens the hole and requests a redraw. onMeasure sets
 * the center, radius, ring bounds and gradient that onDraw reads, so drawing depends on
 * measurement having run. Callers change the hint through setTipText and the ring through
 * startCountDown, and detaching stops the timer.
 */
package com.ai.face.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ai.face.lib.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FaceCoverView extends View {
    public final int startAngle=270;//开始角度
    /**
     * Set in onMeasure; it stays 0 until the first measure, and the animation treats 0 as not yet
     * measured.
     */
    public int radius;//大圆半径
    public ScheduledExecutorService animExecutor;//动画执行器
    /**
     * Written by onVisibilityChanged and read on the timer thread; while true the hole grows, and
     * the timer sets it back to false once the hole reaches the radius.
     */
    public boolean visible = false;//是否可见
    /**
     * Radius of the transparent hole cut into the background; each timer tick adds 13 px while
     * growing.
     */
    public float animRadius = 0;//圆从小到大
    /**
     * Kept as the size whenever the parent gives no exact size; onMeasure replaces them only for
     * an EXACTLY spec.
     */
    public int viewWidth = 400;//View宽度
    public int viewHeight = 400;//View高度
    /**
     * The constructor always replaces this with the circle_margin attribute, which defaults to 10
     * px.
     */
    public int circleMargin=4;//圆到边距,圆到边缘的距离
    public final int totalSweep=360;
    public final int backgroundColor;//背景色
    public final int progressStartColor;
    public final int progressEndColor;
    public final boolean showProgress;//是否显示环形进度
    public final Point center = new Point();
    public final float strokeWidth;
    public final Paint textPaint;
    public final Paint ringPaint;
    public final Paint progressPaint;
    public final RectF ringRect = new RectF();
    public SweepGradient progressShader;//进度环渐变
    /**
     * Degrees of the progress arc, kept between 0 and 360 by startCountDown's clamp for fractions
     * up to 1.
     */
    public float sweepAngle=0;
    public String tipText;//提示文字

    public FaceCoverView(Context context) {
        this(context, null);
    }

    public FaceCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FaceView);
        circleMargin = typedArray.getDimensionPixelSize(R.styleable.FaceView_circle_margin, 10);//圆与控件边距
        int tipTextColor = typedArray.getColor(R.styleable.FaceView_tip_text_color, Color.BLACK);
        // The default is 22 sp converted to pixels and rounded: with a scaledDensity of 2,
        // 22*2+0.5 = 44.5 becomes 44 px.
        int tipTextSize = typedArray.getDimensionPixelSize(R.styleable.FaceView_tip_text_size,
                (int) (context.getResources().getDisplayMetrics().scaledDensity * 22 + 0.5f));//默认22sp
        //提示语
        tipText = typedArray.getString(R.styleable.FaceView_tip_text);
        backgroundColor = typedArray.getColor(R.styleable.FaceView_background_color, getResources().getColor(R.color.white));

        progressStartColor = typedArray.getColor(R.styleable.FaceView_progress_start_color, getResources().getColor(R.color.half_grey));
        progressEndColor = typedArray.getColor(R.styleable.FaceView_progress_end_color, getResources().getColor(R.color.half_grey));
        showProgress = typedArray.getBoolean(R.styleable.FaceView_show_progress, true);

        // The TypedArray is released only after every attribute has been read from it.
        typedArray.recycle();
        setKeepScreenOn(true);
        //环宽3dp换算为px
        strokeWidth = (int) (context.getResources().getDisplayMetrics().density * 3 + 0.5f);

        // strokeWidth above is 3 dp rounded to whole pixels: at density 3 that is 9.5, truncated
        // to 9. Ring and progress paints share it, so the arc lies exactly over the ring.
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(9);
        textPaint.setColor(tipTextColor);
        textPaint.setTextSize(tipTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        //环形进度画笔
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);//抗锯齿
        ringPaint.setColor(getResources().getColor(R.color.half_grey));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        //进度画笔
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);//抗锯齿
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        //启动动画效果
        startAnimation();
    }


    public final void startAnimation() {
        animExecutor = Executors.newSingleThreadScheduledExecutor();
        // Runs on its own thread, first after 100 ms and then 20 ms after each run ends;
        // postInvalidate is used because invalidate may only be called on the UI thread.
        animExecutor.scheduleWithFixedDelay(
                () -> {
                    if (visible) {
                        // Growth stops only once the radius is known (non-zero). For example, with
                        // radius 190 the hole reaches 195 on the 15th tick and is clamped back to
                        // 190.
                        if ((animRadius += 13) > radius && radius != 0) {
                            // clamp to the circle radius and stop growing
                            animRadius = radius;
                            visible = false;
                        }
                    }
                    // A redraw is requested on every tick, whether or not the hole grew.
                    postInvalidate();
                },
                100,
                20,
                TimeUnit.MILLISECONDS);
    }

    /**
     * 增加圆与边距的空隙
     * @return 边距控件大小
     */
    public int getMargin() {
        // Half of circleMargin, e.g. 5 px for the default margin of 10 px.
        return circleMargin/2;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer thread so it no longer posts redraws; shutdownNow also interrupts a tick
        // in progress.
        animExecutor.shutdownNow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving here lets the restore at the end undo both clips and the rotation, so the next
        // frame starts unclipped and unrotated.
        canvas.save();
        Path path = new Path();
        path.addCircle(center.x, center.y, animRadius, Path.Direction.CW);
        // DIFFERENCE excludes the circle, so the background fill leaves a transparent hole of
        // animRadius through which whatever lies behind this view shows.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.clipRect(0, 0, viewWidth, viewHeight);
        canvas.drawColor(backgroundColor);//背景颜色
        //文字
        if (!TextUtils.isEmpty(tipText)) {
            // The text rectangle spans circleMargin to viewWidth - circleMargin, so its centerX is
            // viewWidth / 2; e.g. width 1080 and margin 10 give 10..1070, center 540.
            int left = circleMargin;
            int bottom = center.y - radius;
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top;
            //文本区域矩形
            Rect rect= new Rect(left, (int) (bottom - textHeight), viewWidth-left*2+left, bottom);
            // With CENTER alignment the text is centered on x; its baseline sits half a text
            // height above the top of the circle.
            canvas.drawText(tipText, rect.centerX(), center.y - radius - textHeight/2, textPaint);
        }
        if (showProgress){//显示环形进度路线
            // Rotating by 270 degrees moves arc angle 0 from 3 o'clock to 12 o'clock, so progress
            // grows clockwise from the top; the sweep gradient rotates with the canvas.
            canvas.rotate(startAngle, center.x, center.y);//旋转圆环角度
            //绘制背景环
            canvas.drawArc(ringRect,0,totalSweep,false,ringPaint);
            //绘制进度环
            progressPaint.setShader(progressShader);
            canvas.drawArc(ringRect,0,sweepAngle,false,progressPaint);//开始角度,进度角度
        }
        canvas.restore();
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
        postInvalidate();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For any mode other than EXACTLY, the previous viewWidth and viewHeight are kept, 400 by
        // 400 on the first pass.
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        if (modeWidth == MeasureSpec.EXACTLY) {//有两种情况，一种是 固定长度,另一种MATCH_PARENT
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (modeHeight == MeasureSpec.EXACTLY) {
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(viewWidth, viewHeight);//设置自定义View的宽高
        center.x = viewWidth / 2;
        center.y = viewHeight / 2;
        // The radius fits the shorter half minus the margin: 1080 by 1920 with margin 10 gives
        // center (540, 960) and radius 530.
        radius = Math.min(center.x, center.y) - circleMargin;//边距
        //环形绘制区域
        ringRect.left = center.x - radius-strokeWidth/2;
        ringRect.top = center.y - radius-strokeWidth/2;
        ringRect.right = center.x + radius+strokeWidth/2;
        ringRect.bottom = center.y + radius+strokeWidth/2;
        // Rebuilt on each measure so the gradient stays centered on the current center.
        progressShader=new SweepGradient(center.x, center.y, progressStartColor, progressEndColor);//渐变
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any value other than VISIBLE pauses growth; becoming visible again resumes it until the
        // hole reaches the radius.
        visible = visibility == VISIBLE;
    }

    /**
     * 倒计时设置进度
     * @param s 进度
     */
    public void startCountDown(float s) {
        // s is a fraction of a full turn: 0.25 gives 90 degrees, and values above 1 are clamped to
        // 360. With showProgress false the angle is stored but no redraw is requested.
        sweepAngle=s*totalSweep;
        if (showProgress){
            if (sweepAngle>=totalSweep){
                sweepAngle=totalSweep;
            }
            postInvalidate();//更新视图
        }
    }
}
