/*
 * Encodes src as JPEG at the given quality (0 to 100) into an in-memory stream and returns the
 * bytes. src goes to recycleCompat with the recycle flag only after the bytes are copied out.
 */
package com.fenlenor.utils

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

internal class CompressByQuality(
        private val src: Bitmap,
        private val quality: Int,
        private val recycle: Boolean
) : (Bitmap) -> ByteArray {

    override operator fun invoke(it: Bitmap): ByteArray =
            ByteArrayOutputStream().use {
                src.compress(Bitmap.CompressFormat.JPEG, quality, it)
                it.toByteArray().also {
                    ImageUtils.recycleCompat(src, recycle)
                }
            }
}
