/*
 * Rotates src by degrees about the pivot (px, py) by passing a Matrix to createBitmap with
 * filtering. The output is sized to the rotated bounds, so 90 degrees turns a 200x100 bitmap into
 * 100x200.
 */
package com.fenlenor.utils

import android.graphics.Bitmap
import android.graphics.Matrix

internal class RotateBitmap(
        private val degrees: Int,
        private val px: Float,
        private val py: Float,
        private val src: Bitmap,
        private val recycle: Boolean
) : (Bitmap) -> Bitmap {

    override fun invoke(it: Bitmap): Bitmap {
        val m = Matrix()
        m.setRotate(degrees.toFloat(), px, py)
        return with(ImageUtils) {
            Bitmap
                    .createBitmap(src, 0, 0, src.width, src.height, m, true)
                    .recycleOld(src, recycle)
        }
    }
}
