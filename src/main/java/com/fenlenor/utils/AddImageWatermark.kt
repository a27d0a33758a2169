/*
 * Makes a mutable copy of src and has AddImageWatermarkMark draw the watermark on it at (x, y)
 * with the given alpha. The copy then goes to recycleOld together with src and the recycle flag.
 */
package com.fenlenor.utils

import android.graphics.Bitmap

internal class AddImageWatermark(
        private val src: Bitmap,
        private val recycle: Boolean,
        private val watermark: Bitmap?,
        private val alpha: Int,
        private val x: Int,
        private val y: Int
) : (Bitmap) -> Bitmap {

    override fun invoke(it: Bitmap): Bitmap {
        return with(ImageUtils) {
            src
                    .copy(src.config ?: Bitmap.Config.ARGB_8888, true)
                    .apply { watermark.withNotEmpty(AddImageWatermarkMark(this, alpha, x, y)) }
                    .recycleOld(src, recycle)
        }
    }
}
