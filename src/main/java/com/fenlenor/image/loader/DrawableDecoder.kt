/*
 * Defines how raw image bytes become a Drawable at a requested size and bitmap config. The bitmap
 * implementation decodes bounds first to pick a sample size, then decodes and reads the EXIF
 * orientation. It rotates when needed and wraps the bitmap in a BitmapDrawable sized to the final
 * bitmap.
 */
package com.fenlenor.image.loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.exifinterface.media.ExifInterface

import com.fenlenor.image.BitmapProcess
import com.fenlenor.util.ContextHolder

import java.io.ByteArrayInputStream

fun interface DrawableDecoder {
    fun decode(bytes: ByteArray, width: Int, height: Int, bitmapConfig: Bitmap.Config?): Drawable

    class BitmapDrawableDecoder : DrawableDecoder {
        override fun decode(
            bytes: ByteArray,
            width: Int,
            height: Int,
            bitmapConfig: Bitmap.Config?
        ): Drawable {
            val options = BitmapFactory.Options()
            options.inPreferredConfig = bitmapConfig
            // A positive width or height triggers a bounds-only pass that fills outWidth and
            // outHeight without allocating pixels. calcScale then turns those into inSampleSize;
            // with both values at zero or less, the image is decoded at full size.
            if (width > 0 || height > 0) {
                options.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                options.inJustDecodeBounds = false
                options.inSampleSize = calcScale(options.outWidth, options.outHeight, width, height)
            }
            // decodeByteArray returns null for data it cannot decode, which is turned into an
            // exception here.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: throw NullPointerException("bitmap is null")
            var orientation = ExifInterface.ORIENTATION_NORMAL
            // Unreadable or missing EXIF data leaves the orientation normal. Only the three pure
            // rotations map to degrees; flipped or transposed orientations fall to 0 and are left
            // as decoded.
            try {
                orientation =
                    ByteArrayInputStream(bytes).use {
                        ExifInterface(it).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL
                        )
                    }
            } catch (_: Exception) {
            }
            val degrees =
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        90f
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        180f
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        270f
                    }
                    else -> {
                        0f
                    }
                }
            val rotateBitmap = if (degrees == 0f) bitmap else BitmapProcess.on(bitmap)
                .setRotate(degrees)
                .process()
            // The original bitmap is freed only when rotation produced a new one, so the returned
            // bitmap is never recycled.
            if (rotateBitmap != bitmap) bitmap.recycle()
            val resources = ContextHolder.get().resources
            val drawable = BitmapDrawable(resources, rotateBitmap)
            // Bounds match the final bitmap, so a 300x200 result gets bounds 0,0,300,200.
            drawable.setBounds(0, 0, rotateBitmap.width, rotateBitmap.height)
            return drawable
        }
    }
}
