package com.evmedex.im.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import com.fenlenor.extensions.dp2px

/**
 * Round shutter button: a tap takes a photo, a long press records. While recording, a ring fills
 * over [maxDuration]; a full ring ends the recording through onFinish.
 */
class CircleButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        View(context, attrs, defStyle) {

    interface OnProgressTouchListener {
        fun onClick(photoButton: CircleButtonView)
        fun onLongClick(photoButton: CircleButtonView)
        fun onLongClickUp(photoButton: CircleButtonView)
        fun onFinish()
    }

    /** 最长录制时间(毫秒) */
    var maxDuration = 15_000L

    private var listener: OnProgressTouchListener? = null
    private var isLongPress = false
    private var progress = 0f
    private var animator: ValueAnimator? = null

    private val ringWidth = 5f.dp2px()
    private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#AAFFFFFF") }
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#29BAFF")
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
    }
    private val arcRect = RectF()

    private val longPressRunnable = Runnable {
        isLongPress = true
        listener?.onLongClick(this)
    }

    fun setOnProgressTouchListener(listener: OnProgressTouchListener?) {
        this.listener = listener
    }

    /** 开始录制进度 */
    fun start() {
        animator?.cancel()
        innerPaint.color = Color.RED
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = maxDuration
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                private var cancelled = false
                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!cancelled) listener?.onFinish()
                }
            })
            start()
        }
    }

    /** 停止录制进度 */
    fun stop() {
        animator?.cancel()
        animator = null
        progress = 0f
        innerPaint.color = Color.WHITE
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isLongPress = false
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressRunnable)
                if (isLongPress) listener?.onLongClickUp(this) else listener?.onClick(this)
                isLongPress = false
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressRunnable)
                if (isLongPress) listener?.onLongClickUp(this)
                isLongPress = false
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = minOf(cx, cy)
        canvas.drawCircle(cx, cy, radius, outerPaint)
        canvas.drawCircle(cx, cy, radius * 0.7f, innerPaint)
        if (progress > 0f) {
            val half = ringWidth / 2
            arcRect.set(cx - radius + half, cy - radius + half, cx + radius - half, cy + radius - half)
            canvas.drawArc(arcRect, -90f, 360f * progress, false, progressPaint)
        }
    }
}
