/*
 * Draws the bitmap it receives onto target at (x, y), using alpha (0 to 255 for a Paint) as its
 * opacity, and returns that same watermark bitmap; target must be mutable for the Canvas.
 */
package com.fenlenor.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

internal class AddImageWatermarkMark(
        private val target: Bitmap,
        private val alpha: Int,
        private val x: Int,
        private val y: Int
) : (Bitmap) -> Bitmap {

    override fun invoke(watermark: Bitmap): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val canvas = Canvas(target)
        paint.alpha = alpha
        canvas.drawBitmap(watermark, x.toFloat(), y.toFloat(), paint)
        return watermark
    }
}
