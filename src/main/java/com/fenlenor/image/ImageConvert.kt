/*
 * Converts camera frames and bitmaps. yuv420ToNv21 copies the cropped planes of a YUV_420_888
 * Image into one NV21 byte array. nv21ToBitmap turns such an array into an ARGB_8888 Bitmap
 * through RenderScript's YUV-to-RGB intrinsic. bitmapToBytes compresses a Bitmap into encoded
 * bytes. The NV21 output, together with the crop's width and height, can be passed straight to
 * nv21ToBitmap.
 */
package com.fenlenor.image

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer

object ImageConvert {

    /**
     * The lock is on the ImageConvert object, so concurrent calls convert one frame at a time.
     */
    @Synchronized
    fun yuv420ToNv21(image: Image): ByteArray {
        if (image.format != ImageFormat.YUV_420_888) {
            throw IllegalArgumentException("image format must YUV_420_888")
        }
        val crop = image.cropRect
        val imagePlanes = image.planes
        val ySize = crop.width() * crop.height()
        // YUV_420_888 reports 12 bits per pixel, so the array is 1.5 times the Y size. Example: a
        // 640x480 crop gives ySize 307200 and a 460800-byte array.
        val nv21 =
            ByteArray(ImageFormat.getBitsPerPixel(image.format) * ySize / 8)

        for ((i, plane) in imagePlanes.withIndex()) {
            // NV21: full Y plane, then interleaved V/U samples
            var offset: Int
            val outputStride: Int
            // Y fills bytes from 0 densely. V (plane 2) starts at ySize and U (plane 1) at ySize +
            // 1, and both step by 2. After the Y block, V therefore lands on even positions and U
            // on odd ones.
            when (i) {
                0 -> {
                    offset = 0
                    outputStride = 1
                }
                1 -> {
                    offset = ySize + 1
                    outputStride = 2
                }
                2 -> {
                    offset = ySize
                    outputStride = 2
                }
                else -> continue
            }
            val buffer: ByteBuffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            // Chroma planes are subsampled by 2 in both directions, so the crop is halved. A crop
            // of (0, 0, 640, 480) becomes a 320x240 chroma rect.
            val rect = if (i == 0) {
                crop
            } else {
                Rect(crop.left / 2, crop.top / 2, crop.right / 2, crop.bottom / 2)
            }
            val w = rect.width()
            val h = rect.height()
            val rowBuffer = ByteArray(rowStride)
            // A dense plane written densely is copied w bytes at a time. Otherwise only the span
            // from the first to the last sample is read. Example: w = 320 and pixelStride = 2 read
            // 639 bytes, so nothing past the row's last sample is requested.
            val length = if (pixelStride == 1 && outputStride == 1) {
                w
            } else {
                (w - 1) * pixelStride + 1
            }
            for (row in 0 until h) {
                // Moves to the crop's left edge in this row: rows advance by rowStride and columns
                // by pixelStride.
                buffer.position((row + rect.top) * rowStride + rect.left * pixelStride)
                if (pixelStride == 1 && outputStride == 1) {
                    buffer.get(nv21, offset, length)
                    offset += length
                } else {
                    buffer.get(rowBuffer, 0, length)
                    // Takes every pixelStride-th byte from the row and spaces the writes by
                    // outputStride, interleaving them with the other chroma plane.
                    for (col in 0 until w) {
                        nv21[offset] = rowBuffer[col * pixelStride]
                        offset += outputStride
                    }
                }
            }
        }
        return nv21
    }

    /**
     * Each call creates its own RenderScript context, converts into a new width x height bitmap,
     * then frees the allocations and the context.
     */
    fun nv21ToBitmap(ctx: Context, nv21Bytes: ByteArray, width: Int, height: Int): Bitmap {
        // 使用RenderScript进行图片转换
        val rs = RenderScript.create(ctx)
        val nv21Allocation =
            Allocation.createSized(rs, Element.U8(rs), nv21Bytes.size).apply { copyFrom(nv21Bytes) }
        val outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val outAllocation = Allocation.createFromBitmap(rs, outBitmap)
        val yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs)).apply {
            setInput(nv21Allocation) //输入
        }
        // The intrinsic runs over the output allocation, so the bitmap's dimensions decide how
        // much of the input is read.
        yuvToRgbIntrinsic.forEach(outAllocation) //执行RGB转换(输出)
        outAllocation.copyTo(outBitmap)
        outAllocation.destroy()
        nv21Allocation.destroy()
        rs.destroy()
        return outBitmap
    }

    /**
     * Compresses into an in-memory stream, which use closes afterwards. Defaults are JPEG at
     * quality 80.
     */
    @Throws(IOException::class)
    fun bitmapToBytes(
        bitmap: Bitmap,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 80
    ) = ByteArrayOutputStream().use {
        bitmap.compress(format, quality, it)
        it.flush()
        it.toByteArray()
    }
}
