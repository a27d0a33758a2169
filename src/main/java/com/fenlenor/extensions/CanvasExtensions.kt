/*
 * Canvas drawing helpers that borrow the caller's Paint, change its xfermode or text alignment for
 * one draw, and then put it back. drawTextAngle rotates the canvas about a centre and hands off to
 * drawTextInRectF, which turns the alignment choices into a text origin. Paired save and restore
 * calls keep the rotation from leaking into later drawing.
 */
package com.fenlenor.extensions

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

fun Canvas.clear(paint: Paint) {
    val xfermode = paint.xfermode
    // CLEAR mode makes drawPaint erase every pixel inside the clip to transparent, whatever the
    // paint's colour.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    drawPaint(paint)
    paint.xfermode = xfermode
}

fun Canvas.drawTextInRectF(
        text: String,
        rectF: RectF,
        paint: Paint,
        xAlign: TextAlign,
        yAlign: TextAlign
) {
    val savedAlignment = paint.textAlign
    val x = when (xAlign) {
        TextAlign.LEFT -> {
            paint.textAlign = Paint.Align.LEFT
            rectF.left
        }
        TextAlign.RIGHT -> {
            paint.textAlign = Paint.Align.RIGHT
            rectF.right
        }
        else -> {
            paint.textAlign = Paint.Align.CENTER
            rectF.centerX()
        }
    }
    val fontMetrics = paint.fontMetrics
    // Metric top is negative, so TOP puts the baseline at rect.top minus top (for example 0 -
    // (-20) = 20); the default case centres the span from metric top to metric bottom inside the
    // rect.
    val y = when (yAlign) {
        TextAlign.TOP -> rectF.top - fontMetrics.top
        TextAlign.BOTTOM -> rectF.bottom - fontMetrics.bottom
        else -> (rectF.bottom + rectF.top - fontMetrics.bottom - fontMetrics.top) / 2
    }
    drawText(text, x, y, paint)
    paint.textAlign = savedAlignment
}

fun Canvas.drawTextAngle(text: String, centerX: Float, centerY: Float, angle: Float, paint: Paint) {
    save()
    rotate(angle, centerX, centerY)
    drawTextInRectF(text,
            RectF().apply {
                val width = paint.textWidth(text)
                val height = paint.textHeight()
                left = centerX - width / 2
                right = left + width
                top = centerY - height / 2
                bottom = top + height
            },
            paint, TextAlign.CENTER, TextAlign.CENTER)
    restore()
}

inline fun Canvas.transaction(body: Canvas.() -> Unit) {
    save()
    body()
    restore()
}
