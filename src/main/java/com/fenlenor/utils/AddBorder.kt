/*
 * Draws a stroked border onto a bitmap: a centred circle when isCircle is set, otherwise a rounded
 * rectangle shaped by radii. With recycle set it draws straight into src, else into a mutable copy
 * that uses ARGB_8888 when src reports no config.
 */
package com.fenlenor.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.min

internal class AddBorder(
        private val recycle: Boolean,
        private val src: Bitmap,
        private val color: Int,
        private val borderSize: Float,
        private val isCircle: Boolean,
        private val radii: FloatArray?
) : (Bitmap) -> Bitmap {

    override fun invoke(it: Bitmap): Bitmap {
        val output = if (recycle) src else src.copy(src.config ?: Bitmap.Config.ARGB_8888, true)
        val width = output.width
        val height = output.height
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = borderSize

        if (isCircle) {
            // The radius is half the shorter side less half the stroke, so a 200x100 bitmap with
            // borderSize 10 gives 50 - 5 = 45.
            canvas.drawCircle(
                    width / 2f,
                    height / 2f,
                    min(width, height) / 2f - borderSize / 2f,
                    paint
            )
        } else {
            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            // A stroke straddles its path, so insetting by half the stroke keeps the whole border
            // inside the bitmap.
            rect.inset(borderSize / 2f, borderSize / 2f)
            val path = Path().apply { addRoundRect(rect, radii!!, Path.Direction.CW) }
            canvas.drawPath(path, paint)
        }
        return output
    }
}
