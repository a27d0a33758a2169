/*
 * Converts camera frames between YUV data and Bitmaps. The ImageProxy methods use LibYuv to rotate
 * the frame into I420 and then expand it to 4-byte RGBA. The NV21 methods round-trip through a
 * quality-100 JPEG and rotate with a Matrix. bitmapToNv21 goes the other way using integer colour
 * formulas. The methods share no state, and each allocates its own buffers.
 */
package com.ai.face.base.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.ImageProxy
import com.face.libyuv.FourCC
import com.face.libyuv.LibYuv
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

object DataConvertUtils {
    @JvmStatic
    fun fillBitmapFromProxy(imageProxy: ImageProxy, dstBitmap: Bitmap){
        // dstBitmap must already have the rotated frame's dimensions, because the converted bytes
        // are sized from it and copied straight into its pixel buffer.
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        val byteArray = LibYuv.imageToI420(imageProxy.image!!, rotationDegrees)
        val rgbaData = LibYuv.convertFromI420(
			byteArray,
			dstBitmap.width,
			dstBitmap.height,
            FourCC.FOURCC_ABGR)
        dstBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgbaData))
    }

    @JvmStatic
    fun imageProxy2Bitmap(imageProxy: ImageProxy, width: Int, mirror: Boolean): Bitmap{
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        val byteArray = LibYuv.imageToI420(imageProxy.image!!, rotationDegrees)
        // A 90 or 270 degree rotation swaps the axes, so a 640x480 frame becomes 480 wide and 640
        // high.
        val srcWidth = if (rotationDegrees == 90 || rotationDegrees == 270) imageProxy.height else imageProxy.width
        val srcHeight = if (rotationDegrees == 90 || rotationDegrees == 270) imageProxy.width else imageProxy.height
        val rgbaData = LibYuv.convertFromI420(
			byteArray,
			srcWidth,
			srcHeight,
            FourCC.FOURCC_ABGR)
        val bitmap = Bitmap.createBitmap(
            srcWidth,
            srcHeight,
            Bitmap.Config.ARGB_8888
        )
        // There are four bytes per pixel, read below in R, G, B, A order.
        val pixels = IntArray(rgbaData.size / 4)

        // The pixels are split into chunks of 1024, so 480x640 = 307200 pixels gives 300 chunks.
        // Each async writes its own index range, so the chunks never overlap. runBlocking holds
        // the caller until awaitAll returns.
        val step = 1024
        val indices = pixels.indices.step(step).toList()

        // 分块并行把 RGBA 字节转换为 ARGB 像素
        runBlocking(Dispatchers.Default) {
            indices.map { start ->
                async {
                    val end = minOf(start + step, pixels.size)
                    for (index in start until end) {
                        val offset = index * 4
                        val r = rgbaData[offset].toInt() and 0xff
                        val g = rgbaData[offset + 1].toInt() and 0xff
                        val b = rgbaData[offset + 2].toInt() and 0xff
                        val a = rgbaData[offset + 3].toInt() and 0xff
                        // This packs the pixel into the ARGB int layout that setPixels expects.
                        pixels[index] = (a shl 24) or (r shl 16) or (g shl 8) or b
                    }
                }
            }.awaitAll()
        }

        bitmap.setPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight)
        return bitmap
    }

    @JvmStatic
    fun decodeYuvToBitmap(yuvBytes: ByteArray, width: Int, height: Int, rotationDegrees: Int): Bitmap? {
        // yuvBytes must be NV21 of exactly width x height. The method returns null when JPEG
        // decoding fails.
        val yuvImage = YuvImage(yuvBytes, ImageFormat.NV21, width, height, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, width, height), 100, out)
        val imageBytes: ByteArray = out.toByteArray()
        var originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        return if (originalBitmap != null) {
            if (rotationDegrees != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotationDegrees.toFloat())
                // The original is recycled, so callers only ever receive the rotated copy.
                val rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true)
                originalBitmap.recycle()
                rotatedBitmap
            } else {
                originalBitmap
            }
        } else {
            null
        }
    }

    @JvmStatic
    fun NV21Data2Bitmap(nv21Data: ByteBuffer, previewWidth: Int, previewHeight: Int, rotationDegrees: Int, isFrontCamera: Boolean): Bitmap?{
        // Rewinding means the copy always spans position 0 up to the limit, whatever was read from
        // the buffer before.
        nv21Data.rewind()
        val unBlurByte = ByteArray(nv21Data.limit())
        nv21Data.get(unBlurByte, 0, unBlurByte.size)
        try {
            val yuvImage = YuvImage(unBlurByte, ImageFormat.NV21, previewWidth, previewHeight, null)
            val yuvStream = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, previewWidth, previewHeight), 100, yuvStream)
            val byteArray = yuvStream.toByteArray()
            var bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            yuvStream.close()

            //处理镜像旋转
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees.toFloat())
            // The scale is applied after the rotation, so the front-camera image is mirrored
            // horizontally in the rotated frame.
            matrix.postScale(if (isFrontCamera) -1f else 1f, 1f)
            val rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
            // createBitmap can return its source unchanged, so the source is recycled only when a
            // new bitmap was made.
            if (rotatedBitmap != bmp)
                bmp.recycle()
            bmp = rotatedBitmap
            return bmp
        } catch (e: Exception) {
            // A failed decode leaves bmp null, and the exception this causes lands here as well,
            // so every failure is logged and returns null.
            Log.e("VisionProcessorBase","Error: " + e.message)
            return null
        }
    }

    @JvmStatic
    fun bitmapToNv21(bm: Bitmap, width: Int, height: Int): ByteArray {
        // The output holds width*height Y bytes, followed by interleaved V and U bytes starting at
        // index size.
        val size = width * height
        val pixels = IntArray(size)
        bm.getPixels(pixels, 0, width, 0, 0, width, height)

        // For a 4x2 image this gives 8 Y bytes plus 4 chroma bytes, 12 in total.
        val data = ByteArray(size * 3 / 2)
        var yIndex = 0
        var uvIndex = size
        for (j in 0 until height) {
            for (i in 0 until width) {
                val pixel = pixels[j * width + i]
                val r = (pixel shr 16) and 0xff
                val g = (pixel shr 8) and 0xff
                val b = pixel and 0xff

                // RGB to YUV conversion
                val y = max(0, min(((66 * r + 129 * g + 25 * b + 128) shr 8) + 16, 255))
                // Like y, u and v use the integer BT.601 formulas clamped to 0..255. White
                // (255,255,255) gives y = (56228 shr 8) + 16 = 235 and u = v = 128.
                val u = max(0, min(((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128, 255))
                val v = max(0, min(((112 * r - 94 * g - 18 * b + 128) shr 8) + 128, 255))

                data[yIndex++] = y.toByte()
                // Chroma is sampled from the top-left pixel of each 2x2 block and written V before
                // U, as NV21 orders it.
                if (j % 2 == 0 && i % 2 == 0) {
                    data[uvIndex++] = v.toByte()
                    data[uvIndex++] = u.toByte()
                }
            }
        }
        return data
    }

}
