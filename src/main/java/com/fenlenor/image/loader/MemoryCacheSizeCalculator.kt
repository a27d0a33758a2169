/*
 * Weighs a drawable for the memory cache. It unwraps ImageLoaderDrawableWrapper once, then counts
 * a BitmapDrawable's allocated bitmap bytes; any other drawable weighs 1.
 */
package com.fenlenor.image.loader

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

internal object MemoryCacheSizeCalculator : (Drawable) -> Int {
    override fun invoke(result: Drawable): Int {
        val drawable = when (result) {
            is ImageLoaderDrawableWrapper -> {
                result.drawable
            }
            else -> {
                result
            }
        }
        // For example, a 100x100 ARGB_8888 bitmap weighs 40000 bytes; allocationByteCount can
        // exceed the pixel data when a bitmap reuses a larger allocation.
        return if (drawable is BitmapDrawable) drawable.bitmap.allocationByteCount else 1
    }
}
