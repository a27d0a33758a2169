/*
 * Writes src to file in the given format and quality and returns the compress result. It returns
 * false if writing throws, or null when the bitmap passed in is recycled or the file cannot be
 * recreated. src is handed to recycleCompat only after use has closed the stream.
 */
package com.fenlenor.utils

import android.graphics.Bitmap

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

internal class SaveBitmap(
        private val file: File,
        private val src: Bitmap?,
        private val format: Bitmap.CompressFormat,
        private val quality: Int,
        private val recycle: Boolean
) : (Bitmap) -> Boolean? {

    override fun invoke(it: Bitmap): Boolean? {
        // A recycled bitmap gives null; otherwise the target file is recreated
        if (it.isRecycled || !FileUtils.createFileByDeleteOldFile(file)) return null
        return runCatching {
            ImageUtils.run {
                BufferedOutputStream(FileOutputStream(file)).use {
                    src!!.compress(format, quality, it)
                }.also {
                    recycleCompat(src!!, recycle)
                }
            }
        }.onFailure {
            it.printStackTrace()
        }.getOrDefault(false)
    }

}
