/*
 * Draws a rounded rectangle behind its children, with a fill, an optional drop shadow and an
 * optional border. The chainable setters only store values and do not request layout or redraw, so
 * changes show on the next layout or draw pass. onLayout combines the padding the caller set with
 * the shadow radius and offsets. From these it builds the drawing rectangle mRectF and sets larger
 * real padding, so children stay clear of the shadow. onDraw then turns mRectF and radiiArray into
 * a path, fills it and strokes it.
 */
package com.fenlenor.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.widget.FrameLayout
import kotlin.math.roundToInt

class ShadowLayout(ctx: Context) : FrameLayout(ctx) {
    private val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mRectF = RectF()
    private val mPath = Path()

    private var mShadowColor: Int = 0
    private var mShadowRadius: Float = 0f
    private var mShadowDy: Float = 0f
    private var mShadowDx: Float = 0f


    //实际区域
    private val paddingRect = Rect()
    /**
     * Is false only while onLayout applies its own computed padding, so that padding never
     * overwrites the caller's padding in paddingRect.
     */
    private var isUserSetPadding = true

    //阴影绘制的方向
    private var mDirection = DIRECTION_ALL

    companion object {
        /**
         * Each flag is a separate bit, so flags can be combined with or; onLayout tests each one
         * with and.
         */
        const val DIRECTION_LEFT: Int = 0x00000001 //左
        const val DIRECTION_TOP: Int = 0x00000010  //上
        const val DIRECTION_RIGHT: Int = 0x00000100  //右
        const val DIRECTION_BOTTOM: Int = 0x00001000  //下
        const val DIRECTION_ALL: Int = DIRECTION_LEFT or DIRECTION_TOP or DIRECTION_RIGHT or DIRECTION_BOTTOM
    }

    /**
     * Without the software layer type, the shadow from setShadowLayer on a filled path may not be
     * drawn.
     */
    init {
        //1.setWillNotDraw(false)，否者onDraw不会被执行
        setWillNotDraw(false)
        //2.关闭硬件加速(使用shadowLayer方法需要关闭)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun shadowDirection(direction: Int): ShadowLayout = also {
        if (mDirection != direction) {
            mDirection = direction
        }
    }


    fun shadowColor(color: Int): ShadowLayout = also {
        if (mShadowColor != color) {
            mShadowColor = color
        }
    }


    fun shadowDx(dx: Float): ShadowLayout = also {
        if (mShadowDx == dx) return@also
        mShadowDx = dx
    }


    fun shadowDy(dy: Float): ShadowLayout = also {
        if (mShadowDy == dy) return@also
        mShadowDy = dy
    }


    fun shadowRadius(radius: Float): ShadowLayout = also {
        if (mShadowRadius == radius) return@also
        mShadowRadius = radius
    }

    /**
     * Holds x/y radius pairs in Path.addRoundRect order: top-left, top-right, bottom-right,
     * bottom-left.
     */
    private val radiiArray = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    fun setRadii(radii: Float): ShadowLayout = also {
        for (i in radiiArray.indices) {
            radiiArray[i] = radii
        }
    }

    // 边框颜色
    private var borderColor: Int = 0

    // 边框宽度
    private var borderWidth: Float = 0f

    // 填充区域颜色
    private var fillColor: Int = Color.WHITE

    fun setLeftTopRadii(radii: Float): ShadowLayout = also {
        radiiArray[0] = radii
        radiiArray[1] = radii
    }

    fun setLeftTopRadii(leftTopRadiusX: Float, leftTopRadiusY: Float): ShadowLayout = also {
        radiiArray[0] = leftTopRadiusX
        radiiArray[1] = leftTopRadiusY
    }

    fun setRightTopRadii(radii: Float): ShadowLayout = also {
        radiiArray[2] = radii
        radiiArray[3] = radii
    }

    fun setRightTopRadii(rightTopRadiusX: Float, rightTopRadiusY: Float): ShadowLayout = also {
        radiiArray[2] = rightTopRadiusX
        radiiArray[3] = rightTopRadiusY
    }

    fun setRightBottomRadii(radii: Float): ShadowLayout = also {
        radiiArray[4] = radii
        radiiArray[5] = radii
    }

    fun setRightBottomRadii(rightBottomRadiusX: Float, rightBottomRadiusY: Float): ShadowLayout = also {
        radiiArray[4] = rightBottomRadiusX
        radiiArray[5] = rightBottomRadiusY
    }

    fun setLeftBottomRadii(radii: Float): ShadowLayout = also {
        radiiArray[6] = radii
        radiiArray[7] = radii
    }

    fun setLeftBottomRadii(leftBottomRadiusX: Float, leftBottomRadiusY: Float): ShadowLayout = also {
        radiiArray[6] = leftBottomRadiusX
        radiiArray[7] = leftBottomRadiusY
    }

    /**
     * 设置边框颜色
     */
    fun setBorderColor(color: Int): ShadowLayout = also {
        borderColor = color
    }

    /**
     * 设置边框宽度
     */
    fun setBorderWidth(width: Float): ShadowLayout = also {
        borderWidth = width
    }
    /**
     * 设置填充区域颜色
     */
    fun setFillColor(color: Int): ShadowLayout = also {
        fillColor = color
    }

    /**
     * Does not call super, so no background drawable is set; the color is only used as the fill in
     * onDraw.
     */
    override fun setBackgroundColor(color: Int) {
        fillColor = color
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        // Keeps only padding set from outside, which is the base that onLayout adds shadow space
        // to on every pass.
        if (isUserSetPadding) {
            paddingRect.set(left, top, right, bottom)
        }
    }

    /**
     * Example: paddingRect.left 10, radius 8, DIRECTION_ALL, width 200, dx 4. leftPadding becomes
     * 18 and mRectF.left becomes 8. rightPadding becomes 18, then 22, and mRectF.right goes from
     * 192 to 188. So the shape is inset only by the shadow space, while children are inset by the
     * user padding plus that space.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        var leftPadding: Float = paddingRect.left.toFloat()
        var topPadding: Float = paddingRect.top.toFloat()
        var rightPadding: Float = paddingRect.right.toFloat()
        var bottomPadding: Float = paddingRect.bottom.toFloat()

        if (mDirection and DIRECTION_LEFT == DIRECTION_LEFT) {
            leftPadding += mShadowRadius
        }
        if (mDirection and DIRECTION_TOP == DIRECTION_TOP) {
            topPadding += mShadowRadius
        }
        if (mDirection and DIRECTION_RIGHT == DIRECTION_RIGHT) {
            rightPadding += mShadowRadius
        }
        if (mDirection and DIRECTION_BOTTOM == DIRECTION_BOTTOM) {
            bottomPadding += mShadowRadius
        }

        mRectF.left = leftPadding - paddingRect.left
        mRectF.top = topPadding - paddingRect.top
        mRectF.right = width - rightPadding + paddingRect.right
        mRectF.bottom = height - bottomPadding + paddingRect.bottom


        // Shrinks the shape by the shadow offset so the shifted shadow stays within the view, and
        // adds the same amount to the children's padding.
        mRectF.right -= mShadowDx //去除右下阴影
        rightPadding += mShadowDx

        mRectF.bottom -= mShadowDy
        bottomPadding += mShadowDy

        // Without clearing the flag, this call would store the enlarged padding in paddingRect,
        // and every later layout would add the radius again.
        isUserSetPadding = false
        setPadding(leftPadding.roundToInt(), topPadding.roundToInt(), rightPadding.roundToInt(), bottomPadding.roundToInt())
        isUserSetPadding = true
    }


    override fun onDraw(canvas: Canvas) {
        // Rebuilt on every draw because mRectF and radiiArray may have changed since the last
        // layout.
        mPath.reset()
        mPath.addRoundRect(mRectF, radiiArray, Path.Direction.CW)
        // 设置画笔
        mPaint.reset()
        // reset() clears the previous stroke settings and shadow layer, so the fill always starts
        // from a plain anti-aliased paint.
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL
        // 画填充
        mPaint.color = fillColor
        // 画阴影，半径为0时不画阴影
        if (mShadowRadius != 0f) {
            mPaint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor)
        }
        canvas.drawPath(mPath, mPaint)

        // 画边框
        if (borderColor == 0 || !(borderWidth > 0f)) {
            return
        }
        // Clears the shadow so the border stroke does not cast a second shadow.
        mPaint.clearShadowLayer()
        mPaint.color = borderColor
        mPaint.strokeWidth = borderWidth
        mPaint.style = Paint.Style.STROKE
        canvas.drawPath(mPath, mPaint)
    }
}
