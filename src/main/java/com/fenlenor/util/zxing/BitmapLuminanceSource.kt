/*
 * Adapts an Android Bitmap to ZXing's LuminanceSource by converting each pixel to one greyscale
 * byte. The conversion runs once, on first use, and getRow and getMatrix share the result.
 */
package com.fenlenor.util.zxing

import android.graphics.Bitmap
import com.google.zxing.LuminanceSource
import kotlin.LazyThreadSafetyMode

class BitmapLuminanceSource(private val bitmap: Bitmap): LuminanceSource(bitmap.width, bitmap.height) {
    /**
     * LazyThreadSafetyMode.NONE skips the lock that the default lazy mode takes.
     */
    private val bitmapPixels: ByteArray by lazy (LazyThreadSafetyMode.NONE) {
        // Convert the entire image to a greyscale array up front.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val newPixels = ByteArray(width * height)
        for (i in 0 until height) {
            val offset = i * width
            for (j in 0 until width) {
                val pixel = pixels[offset + j]
                val r = (pixel shr 16) and 0xff
                val g = (pixel shr 8) and 0xff
                val b = pixel and 0xff
                // The masks drop alpha. Example: 0xFF336699 gives r=51, g=102 and b=153, which
                // average to 306/3 = 102. Averages above 127 become negative bytes.
                if (r == g && g == b) {
                    // Image is already greyscale, so pick any channel.
                    newPixels[offset + j] = r.toByte()
                } else {
                    // Average the three channels.
                    newPixels[offset + j] = ((r + g + b) / 3).toByte()
                }
            }
        }
        newPixels
    }

    override fun getRow(y: Int, row: ByteArray?): ByteArray {
        if (y < 0 || y >= height) {
            throw IllegalArgumentException("Requested row is outside the image: $y -> [0, $height)")
        }
        // A null or too-short buffer is replaced; a longer one keeps its extra bytes untouched.
        val newRow: ByteArray = if(row == null || row.size < width) {
            ByteArray(width)
        }else{
            row
        }

        // Copy one row from pixels.
        val offset = y * width
        System.arraycopy(bitmapPixels, offset, newRow, 0, width)
        return newRow
    }

    override fun getMatrix(): ByteArray {
        // Returns the cached array itself, not a copy.
        return bitmapPixels
    }
}
