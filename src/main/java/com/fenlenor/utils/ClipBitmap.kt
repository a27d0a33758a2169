/*
 * Cuts the width by height rectangle whose top-left corner is (x, y) out of src with
 * Bitmap.createBitmap, then passes the result to recycleOld with src and the recycle flag.
 */
package com.fenlenor.utils

import android.graphics.Bitmap

internal class ClipBitmap(
        private val src: Bitmap,
        private val x: Int,
        private val y: Int,
        private val width: Int,
        private val height: Int,
        private val recycle: Boolean
) : (Bitmap) -> Bitmap {

    override fun invoke(it: Bitmap): Bitmap = with(ImageUtils) {
            Bitmap
                    .createBitmap(src, x, y, width, height)
                    .recycleOld(src,recycle)
    }
}
