/*
 * Draws a filled bubble: a rounded rectangle with a small triangle pointing down from its bottom
 * centre, plus optional centred text. onMeasure requests the screen width and a fixed height.
 * onLayout works out the rectangle, triangle path and text baseline from the final size, so onDraw
 * only paints this cached geometry. setTipText stores the text and calls invalidate to repaint,
 * but text is placed correctly only once a layout pass has set the baseline.
 */
package com.evmedex.im.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.fenlenor.extensions.dp2px
import com.evmedex.im.Constants

/**
 * Rounded tip bubble with a downward-pointing triangle centred at the bottom.
 */
class TipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        View(context, attrs, defStyle) {

    private val bgColor = Color.parseColor("#29BAFF")

    private val cornerRadius = 8f.dp2px()
    private val triangleWidth = 20f.dp2px()
    private val triangleHeight = 10f.dp2px()

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = bgColor
        style = Paint.Style.FILL
    }

    private val trianglePath = Path()
    private val bgRect = RectF()

    private var textBaseLine = 0f

    private var tipText = ""

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Constants.Color.WHITE
        textSize = 14f.dp2px()
        textAlign = Paint.Align.CENTER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = context.resources.displayMetrics.widthPixels
        // The 45dp bubble plus the 10dp triangle keeps the point below the rectangle instead of
        // over it; resolveSize still lets an exact or at-most parent spec shrink either size.
        val height = 45.dp2px() + triangleHeight

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height.toInt(), heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val width = (right - left).toFloat()
        val height = (bottom - top).toFloat()

        val halfWidth = width / 2f

        // The bubble stops triangleHeight above the view's bottom edge, so the triangle's 20dp
        // base runs along that edge and its apex touches the bottom at the horizontal centre.
        val bubbleBottom = height - triangleHeight

        bgRect.set(0f, 0f, width, bubbleBottom)

        trianglePath.reset()
        trianglePath.moveTo(halfWidth, height)
        trianglePath.lineTo(halfWidth - triangleWidth / 2f, bubbleBottom)
        trianglePath.lineTo(halfWidth + triangleWidth / 2f, bubbleBottom)
        trianglePath.close()


        // Ascent is negative, so descent minus ascent is the full glyph box height, and the
        // baseline below puts that box's middle on the bubble's middle. For example, centreY 50,
        // ascent -20 and descent 5 give a height of 25 and a baseline of 50 + 12.5 - 5 = 57.5, so
        // the box spans 37.5 to 62.5.
        val fontMetrics = textPaint.fontMetrics
        val textHeight = fontMetrics.descent - fontMetrics.ascent

        // Baseline that vertically centres the text inside the bubble
        textBaseLine = bgRect.centerY() + (textHeight / 2) - fontMetrics.descent

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, bgPaint)
        canvas.drawPath(trianglePath, bgPaint)

        // With empty text only the background is painted.
        if (tipText.isNotEmpty()) {
            canvas.drawText(tipText, bgRect.centerX(), textBaseLine, textPaint)
        }
    }

    fun setTipText(text: String) {
        tipText = text
        invalidate()
    }

}
