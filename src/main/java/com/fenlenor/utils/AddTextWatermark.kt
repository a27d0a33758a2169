/*
 * Draws content as text onto a mutable copy of src in the given color and size, then passes the
 * copy to recycleOld with src and the recycle flag.
 */
package com.fenlenor.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

internal class AddTextWatermark(
        private val src: Bitmap,
        private val recycle: Boolean,
        private val color: Int,
        private val textSize: Float,
        private val content: String?,
        private val x: Float,
        private val y: Float
) : (Bitmap) -> Bitmap {

    override fun invoke(it: Bitmap): Bitmap {
        val ret = src.copy(src.config ?: Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val canvas = Canvas(ret)
        paint.color = color
        paint.textSize = textSize
        val bounds = Rect()
        paint.getTextBounds(content, 0, content!!.length, bounds)
        // drawText takes y as the baseline; adding textSize moves it one text size lower, so y = 0
        // with textSize 40 draws on baseline 40 and the glyphs sit just below y.
        canvas.drawText(content, x, y + textSize, paint)
        return with(ImageUtils) { ret.recycleOld(src, recycle) }
    }

}
