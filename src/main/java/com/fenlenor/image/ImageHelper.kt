/*
 * Extension functions for moving between Drawable, Bitmap and compressed bytes, and for saving and
 * scaling bitmaps. Drawable.toByteArray first rasterizes through toBitmap, then goes through
 * Bitmap.toByteArray. save and scale run their work inside withEditable, which yields null for a
 * null, empty or recycled bitmap; save turns that null into false. JvmName makes Java callers see
 * these as static methods of ImageHelper.
 */
@file:JvmName("ImageHelper")

package com.fenlenor.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.fenlenor.extensions.createFileByDeleteOldFile
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.Utils
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

fun Drawable.isOpaque(): Boolean = opacity == PixelFormat.OPAQUE

fun Bitmap.isOpaque(): Boolean = !hasAlpha()

fun Drawable.toBitmap(): Bitmap {
    // A BitmapDrawable hands back its own bitmap without drawing, so recycling the result affects
    // that drawable.
    if (this is BitmapDrawable) {
        return bitmap
    }
    val intrinsicWidth = intrinsicWidth.coerceAtLeast(1)
    val intrinsicHeight = intrinsicHeight.coerceAtLeast(1)

    // Size is kept positive, because createBitmap throws for drawables that report -1.
    // Opaque drawables use RGB_565 (2 bytes per pixel) instead of 4.
    val bitmap = Bitmap.createBitmap(
        intrinsicWidth,
        intrinsicHeight,
        if (isOpaque()) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
    )

    val canvas = Canvas(bitmap)
    // The drawable keeps these bounds after the call, because setBounds changes it in place.
    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    draw(canvas)

    return bitmap
}

@JvmOverloads
fun Drawable.toByteArray(
    format: Bitmap.CompressFormat? = null,
    quality: Int = 80
) = toBitmap().toByteArray(format, quality)

@JvmOverloads
fun Bitmap.toByteArray(
    format: Bitmap.CompressFormat? = null,
    quality: Int = 80
) = ByteArrayOutputStream().use {
    // With no format given, opaque bitmaps go to JPEG and bitmaps with alpha go to PNG, so
    // transparency is kept.
    val fmt = format ?: (if (isOpaque()) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG)
    compress(fmt, quality, it)
    it.flush()
    it.toByteArray()
}

fun Bitmap.toDrawable(): BitmapDrawable {
    return BitmapDrawable(ContextHolder.get().resources, this)
}

/**
 * A null bitmap counts as not empty here; only a zero width or height makes it empty.
 */
fun Bitmap?.isEmptyBitmap(): Boolean {
    return this != null && (this.width == 0 || this.height == 0)
}

fun <R> Bitmap?.withEditable(block: Bitmap.() -> R?) = this?.takeIf { !isEmptyBitmap() && !isRecycled }?.block()

/**
 * 保存Bitmap到指定路径
 */
fun Bitmap?.save(file: File?, format: Bitmap.CompressFormat, quality: Int = 100, recycle: Boolean = false): Boolean {
    // Gives true only when createFileByDeleteOldFile succeeds and compress returns true. A thrown
    // exception while writing gives false. Recycling happens only if writing did not throw.
    return this@save.withEditable{
        file.createFileByDeleteOldFile()
                && runCatching {
            BufferedOutputStream(FileOutputStream(file)).use {
                compress(format, quality, it)
            }.also {
                if (recycle) {
                    Utils.recycle(this)
                }
            }
        }.getOrDefault(false)
    } ?: false
}

/**
 * 缩放图片
 */
fun Bitmap?.scale(scaleWidth: Float, scaleHeight: Float, recycle: Boolean): Bitmap? {
    return withEditable {
        Matrix().run {
            setScale(scaleWidth, scaleHeight)
            // createBitmap can return the source itself, for example with a scale of 1 by 1.
            // Recycling is therefore limited to the case where a different bitmap came back.
            Bitmap.createBitmap(this@withEditable, 0, 0, width, height, this, true).apply {
                if (recycle && this != this@withEditable) {
                    Utils.recycle(this@withEditable)
                }
            }
        }
    }
}
