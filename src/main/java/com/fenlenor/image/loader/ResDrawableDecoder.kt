/*
 * Decodes a drawable resource into a downsampled BitmapDrawable in two passes. The first,
 * bounds-only pass reads the image size, and calcScale turns that and the requested size into
 * inSampleSize. The second pass decodes the pixels with that sample size.
 */
package com.fenlenor.image.loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.fenlenor.util.ContextHolder

object ResDrawableDecoder {

    fun decode(
        resId: Int,
        width: Int,
        height: Int,
        bitmapConfig: Bitmap.Config?
    ): Drawable {
        val resources = ContextHolder.get().resources
        val bitmapFactoryOptions = BitmapFactory.Options().apply {
            // A null config lets BitmapFactory choose the bitmap format itself.
            inPreferredConfig = bitmapConfig
        }
        // 宽高度计算
        bitmapFactoryOptions.inJustDecodeBounds = true
        // With inJustDecodeBounds set, this returns no bitmap but fills outWidth and outHeight.
        BitmapFactory.decodeResource(
            resources,
            resId,
            bitmapFactoryOptions
        )
        // Must be cleared before the real decode, or the second call would also return no pixels.
        bitmapFactoryOptions.inJustDecodeBounds = false
        // BitmapFactory rounds inSampleSize down to a power of two; for example, 4 turns a
        // 2000×1000 image into 500×250.
        bitmapFactoryOptions.inSampleSize = calcScale(
            bitmapFactoryOptions.outWidth,
            bitmapFactoryOptions.outHeight,
            width,
            height
        )
        val bitmap = BitmapFactory.decodeResource(
            resources,
            resId,
            bitmapFactoryOptions
        )
        // Bounds follow the decoded, already-downsampled size, not the requested width and height.
        return BitmapDrawable(resources, bitmap).apply {
            setBounds(0, 0, bitmap.width, bitmap.height)
        }
    }
}
