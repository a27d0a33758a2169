/*
 * Shows a floating button drawn as a white rounded card with a shadow and border, with an icon
 * above an "mm:ss" time text, placed on screen through FloatWindowManager. onLayout derives every
 * drawing rectangle from the view bounds, and onDraw only paints them. startTimer advances a Date
 * once a second on a coroutine and calls setTimer to redraw. show and hide can animate an owning
 * page that setAnima registers: show plays the shrink animation before it adds the window, and
 * hide removes the window before it plays the reverse animation, after which the page reference is
 * dropped.
 */
package com.evmedex.im.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

import com.fenlenor.extensions.dp2px
import com.fenlenor.extensions.sp2px
import com.fenlenor.extensions.toDate
import com.fenlenor.util.FloatWindowManager
import com.fenlenor.util.Utils
import com.fenlenor.utils.ImageUtils
import com.fenlenor.utils.ScreenUtils
import com.evmedex.im.Constants
import com.evmedex.im.R

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * 悬浮按钮：图标 + 计时文字，通过 FloatWindowManager 显示
 */
class FloatBtn constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val defTxt = "00:00"

    private val iconRect = RectF()
    private val bgRect = RectF()
    private val boundRect = RectF()
    private val textRect = RectF()

    private val boundColor = Constants.Color.DIVIDER_GRAY
    private val boundPaint = Paint()
    private val bgPaint = Paint()
    private val icPaint = Paint()
    private val textPaint = TextPaint()

    private var icon: Bitmap? = null
    private var text = defTxt
    /**
     * Line height (descent minus ascent) used as the height of the text row.
     */
    private val textH: Float
    /**
     * Offset from the text row's vertical centre to the baseline. With top = -14 and bottom = 4,
     * (18 / 2) - 4 = 5, so the baseline sits 5 px below the centre.
     */
    private val textDistance: Float
    private val round = 6f.dp2px()
    /**
     * Both the shadow blur radius and the inset of the card from the view edge, so the shadow has
     * room to draw.
     */
    private val shadowR = 5.dp2px()

    init {
        boundPaint.isAntiAlias = true
        boundPaint.color = boundColor
        boundPaint.style = Paint.Style.STROKE
        boundPaint.strokeWidth = 1f.dp2px()

        bgPaint.isAntiAlias = true
        bgPaint.color = Constants.Color.WHITE
        bgPaint.style = Paint.Style.FILL
        bgPaint.setShadowLayer(shadowR.toFloat(), 0f, 0f, boundColor)

        textPaint.isAntiAlias = true
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = 12f.sp2px()
        textPaint.color = Constants.Color.BLUE
        textPaint.textAlign = Paint.Align.CENTER
        val metrics = textPaint.fontMetrics
        textH = metrics.descent - metrics.ascent
        textDistance = ((metrics.bottom - metrics.top) / 2 - metrics.bottom)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Side margins are a fifth of the width and top and bottom margins an eighth of the
        // height; a 100 px wide view leaves 20 px on each side for the icon and the text.
        val w = (right - left) / 5f
        val h = (bottom - top) / 8f

        bgRect.set(
            left + shadowR.toFloat(),
            top + shadowR.toFloat(),
            right - shadowR.toFloat(),
            bottom - shadowR.toFloat()
        )

        // Insetting by half the stroke keeps the 1dp border line inside the card.
        val t = (boundPaint.strokeWidth / 2)
        boundRect.set(
            bgRect.left + t,
            bgRect.top + t,
            bgRect.right - t,
            bgRect.bottom - t
        )

        val l = boundRect.left + w
        val r = boundRect.right - w
        val b = boundRect.bottom - h

        // The text row sits h above the bottom border and is exactly textH tall.
        textRect.set(
            l,
            b - textH,
            r,
            b
        )

        // The icon fills the space from h below the top border down to the text row.
        iconRect.set(
            l,
            boundRect.top + h,
            r,
            textRect.top
        )

        val iconW = iconRect.width().toInt()
        val iconH = iconRect.height().toInt()
        // The bitmap is reloaded only when the icon area changes size, and the old bitmap is
        // recycled first.
        if (icon == null || icon!!.width != iconW || icon!!.height != iconH) {
            Utils.recycle(icon)
            icon = ImageUtils.getBitmap(R.mipmap.icon_video, iconW, iconH)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The card is filled with bgPaint, which carries the shadow layer, before the border is
        // stroked over it.
        canvas.drawRoundRect(boundRect, round, round, bgPaint)
        canvas.drawRoundRect(boundRect, round, round, boundPaint)

        if (icon != null)
            canvas.drawBitmap(icon!!, null, iconRect, icPaint)

        canvas.drawText(
            text,
            textRect.centerX(),
            textRect.centerY() + textDistance,
            textPaint
        )

    }

    /**
     * Releases the bitmap, stops the timer and detaches listeners from the cached animations so
     * they no longer hold callbacks.
     */
    override fun onDetachedFromWindow() {
        Utils.recycle(icon)
        icon = null
        stopTimer()
        for (set in animationCache.values) {
            set.setAnimationListener(null)
            set.reset()
        }
        super.onDetachedFromWindow()
    }

    private var timerTask: Job? = null
    fun startTimer(date: Date) {
        // Captured before any other work so that the start-up time can be subtracted from the
        // first delay.
        val startNano = System.nanoTime()
        setTimer(date)
        // Cancels any earlier timer job before a new one starts.
        stopTimer()
        Utils.appScope.launch(Dispatchers.IO) {
            timerTask = launch {
                val num = 1000L
                // 对齐到下一个整秒，扣除启动耗时
                val time = num - (date.time % num + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNano))
                // The first tick waits `time` to reach the next whole second. For example,
                // date.time ending in 345 with 5 ms elapsed gives 1000 - (345 + 5) = 650. A
                // callback argument of 0 adds that offset, and any later tick adds 1000 ms.
                Utils.timer(immed = time) {
                    if (it == 0) date.time += time
                    else date.time += num

                    setTimer(date)
                }
            }
        }
    }

    /**
     * Cancellation runs in its own coroutine on appScope, so this returns before the job has
     * finished.
     */
    private fun stopTimer() {
        timerTask?.apply {
            Utils.appScope.launch {
                try {
                    cancelAndJoin()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    internal fun setTimer(date: Date) {
        // Formats only minutes and seconds, so any hours in the date are not shown.
        text = date.toDate("mm:ss")
        invalidate()
    }

    private var page: View? = null                             // 拥有这个悬浮球的页面
    /**
     * Called after the window is shown, and again when the hide animation on the page ends.
     */
    private var endListener: (() -> Unit)? = null
    private val defDuration = 500L
    private var animationDuration = defDuration
    private val screenW = ScreenUtils.getAppScreenWidth()
    private val screenH = ScreenUtils.getAppScreenHeight()

    /**
     * With no page registered, the callback runs at once without animation.
     */
    private fun playInAnima(call: () -> Unit) {
        val page = page
        if (page != null) {
            val animaSet = getAnimaSet(false, animationDuration)
            animaSet.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    call()
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
            page.startAnimation(animaSet)
        } else call()
    }

    /**
     * The page reference is cleared after the animation starts, so a later hide will not animate
     * again until setAnima is called.
     */
    private fun playOutAnima() {
        val page = page
        if (page != null) {
            val animaSet = getAnimaSet(true, animationDuration)
            endListener?.apply {
                animaSet.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        this@apply.invoke()
                    }

                    override fun onAnimationStart(animation: Animation?) {
                    }

                })
            }
            page.startAnimation(animaSet)
            this.page = null
        }
    }

    /**
     * Cancels a running page animation. Because the page is cleared, later show calls skip the
     * animation.
     */
    fun clearAnima() {
        page?.clearAnimation()
        this.page = null
        this.endListener = null
        this.animationDuration = 0
    }

    fun setAnima(page: View? = null, duration: Long = defDuration, listener: (() -> Unit)? = null) {
        this.page = page
        this.animationDuration = duration
        this.endListener = listener
    }

    private var isShow = false
    fun show() {
        // Returns early if this view's flag is set or FloatWindowManager.isShowing() returns true.
        if (isShowing()) return

        isShow = true
        playInAnima {
            // x places the button at the right edge. y is 55% of screen height, capped at screenH
            // - minimumHeight; with screenH 2000 and minimumHeight 0 that gives y = 1100.
            FloatWindowManager.showFloatView(
                this,
                54.dp2px(),
                58.dp2px(),
                (screenW - measuredWidth).toInt(),
                (screenH - (.45f * screenH)).toInt().coerceAtMost((screenH - minimumHeight).toInt())
            )

            endListener?.invoke()
        }
    }

    /**
     * 是否正在显示 || 是否存在
     */
    fun isShowing(): Boolean {
        return isShow || FloatWindowManager.isShowing()
    }

    fun hide() {
        if (!isShowing()) return

        isShow = false
        // The window is removed first, and then the page animates back.
        FloatWindowManager.hideFloatView(this)
        playOutAnima()
    }

    /**
     * Holds one set per direction, keyed by isOut. A cached set is reset and returned without
     * being rebuilt.
     */
    private val animationCache = HashMap<Boolean, AnimationSet>()
    private fun getAnimaSet(isOut: Boolean, duration: Long = 500): AnimationSet {
        var animaSet = animationCache[isOut]
        if (animaSet != null) {
            animaSet.reset()
            return animaSet
        } else animaSet = AnimationSet(false)

        // The in animation scales the page from 1 down to 0.1; the out animation scales it from
        // 0.1 back up to 1.
        val from = if (isOut) 0.1f else 1f
        val to = if (isOut) 1f else 0.1f
        val scaleAnima = ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

        val wc = screenW / 2f
        // The shift is 90% of half the screen width. A 1080 px wide screen gives 540 - 54 = 486
        // px, and the vertical shift is 10% of the screen height.
        val w = wc - wc * 0.1f
        val h = screenH * 0.1f
        val tranAnim = TranslateAnimation(
            if (isOut) w else 0f,
            if (isOut) 0f else w,
            if (isOut) h else 0f,
            if (isOut) 0f else h
        )

        // Fades the page from 1 to 0 going in, and from 0 to 1 coming out.
        val alphaAnim = AlphaAnimation(if (isOut) 0f else 1f, if (isOut) 1f else 0f)

        animaSet.addAnimation(scaleAnima)
        animaSet.addAnimation(tranAnim)
        animaSet.addAnimation(alphaAnim)
        animaSet.interpolator = AccelerateInterpolator()
        animaSet.duration = duration
        // Keeps the final transform applied to the page after the set ends, so the page stays
        // shrunk and hidden while the button is shown.
        animaSet.fillAfter = true

        animationCache[isOut] = animaSet
        return animaSet
    }

}
