/*
 * Downsamples src by encoding it as JPEG at quality 100 and decoding those bytes with
 * inSampleSize, so a sampleSize of 2 gives about half the width and height. recycleCompat runs
 * between the encode and the decode, so the decode reads only the bytes. Any exception is printed
 * and yields null.
 */
package com.fenlenor.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

internal class CompressBySampleSize(
        private val sampleSize: Int,
        private val src: Bitmap,
        private val recycle: Boolean
) : (Bitmap) -> Bitmap? {


    override fun invoke(it: Bitmap): Bitmap? = runCatching {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        ByteArrayOutputStream().use {
            src.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.toByteArray().also {
                ImageUtils.recycleCompat(src, recycle)
            }.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            }
        }
    }.onFailure { it.printStackTrace() }.getOrNull()

}
