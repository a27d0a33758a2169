/*
 * Resizes src to exactly newWidth by newHeight with filtering, without keeping the aspect ratio,
 * then passes the result to recycleOld with src and the recycle flag.
 */
package com.fenlenor.utils

import android.graphics.Bitmap

internal class ScaleBitmap(
        private val src: Bitmap,
        private val newWidth: Int,
        private val newHeight: Int,
        private val recycle: Boolean
) : (Bitmap) -> Bitmap {

    override fun invoke(it: Bitmap): Bitmap = with(ImageUtils) {
            Bitmap
                    .createScaledBitmap(src, newWidth, newHeight, true)
                    .recycleOld(src,recycle)
    }
}
