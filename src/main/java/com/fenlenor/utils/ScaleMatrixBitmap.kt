/*
 * Scales src by factors rather than to target sizes: a Matrix built from scaleWidth and
 * scaleHeight is passed to createBitmap, so factors 0.5 and 2 turn a 100x100 bitmap into 50x200.
 * The result goes to recycleOld with src and the recycle flag.
 */
package com.fenlenor.utils

import android.graphics.Bitmap
import android.graphics.Matrix

internal class ScaleMatrixBitmap(
        private val scaleWidth: Float,
        private val scaleHeight: Float,
        private val src: Bitmap,
        private val recycle: Boolean
) : (Bitmap) -> Bitmap {

    override fun invoke(it: Bitmap): Bitmap = Matrix()
            .apply {
                setScale(scaleWidth, scaleHeight)
            }.let {
                with(ImageUtils) {
                    Bitmap
                            .createBitmap(src, 0, 0, src.width, src.height, it, true)
                            .recycleOld(src, recycle)
                }
            }
}
