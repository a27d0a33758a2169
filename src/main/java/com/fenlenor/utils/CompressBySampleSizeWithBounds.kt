/*
 * Shrinks src to fit maxWidth by maxHeight using two decodes of a single JPEG encoding at quality
 * 100. The first decode only reads the image size into options. calculateInSampleSize turns that
 * size and the bounds into inSampleSize, and the second decode produces the pixels. Failures are
 * printed and yield null.
 */
package com.fenlenor.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

internal class CompressBySampleSizeWithBounds(
        private val src: Bitmap,
        private val maxWidth: Int,
        private val maxHeight: Int,
        private val recycle: Boolean
) : (Bitmap) -> Bitmap? {


    override fun invoke(it: Bitmap): Bitmap? = runCatching {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        ByteArrayOutputStream().use {
            src.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.toByteArray().also { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                options.inSampleSize = ImageUtils.calculateInSampleSize(options, maxWidth, maxHeight)
                // This flag must be cleared before the second decode, or that decode would again
                // return no pixels.
                options.inJustDecodeBounds = false
                ImageUtils.recycleCompat(src, recycle)
            }.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            }
        }
    }.onFailure { it.printStackTrace() }.getOrNull()

}
