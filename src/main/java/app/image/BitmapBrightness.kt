package app.image

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

/**
 * Bitmap 亮度检测
 *
 */
object BitmapBrightness {
    /**
 * 计算 Bitmap 指定区域的平均亮度。
 * 如果宽度或高度小于或等于0，或者获取像素失败，则返回0.0f。
 *
 * @param bitmap 输入的 Bitmap。
 * @param width 要分析区域的宽度。
 * @param height 要分析区域的高度。
 * @return 计算出的平均亮度，或者在错误情况下返回0.0f。
 */
fun calculateBrightness(bitmap: Bitmap, width: Int, height: Int): Float {
    // Guards the per-pixel division below; a non-positive size would also fail in IntArray or
    // getPixels.
    if (width <= 0 || height <= 0) {
        val message = "Calculating brightness for non-positive area (width: $width, height: $height). Returning 0.0f."
        return 0.0f // 如果宽度或高度为零或负数，则返回0
    }
    if ((width * height) == 0) {
        return 0.0f // Should be covered by above check, but for safety
    }

    val startX = 0
    val startY = 0

    // Only the top-left width x height region is read; the stride equals width, so rows are packed
    // with no gaps.
    val pixels = IntArray(width * height)
    var totalBrightness = 0L

    try {
        // 尝试获取像素。如果 bitmap 和区域小于 width*height，这可能会失败。
        // 我们已经处理了 width 或 height <= 0 的情况。
        bitmap.getPixels(pixels, 0, width, startX, startY, width, height)
    } catch (e: IllegalArgumentException) {
        Log.e("FaceAIBitmapUtils", "Error getting pixels. Invalid region? startX=$startX, startY=$startY, width=$width, height=$height, bitmapWidth=${bitmap.width}, bitmapHeight=${bitmap.height}", e)
        return 0.0f // 如果无法获取像素（例如，区域在 bitmap 之外），则返回0
    } catch (e: Exception) {
        Log.e("FaceAIBitmapUtils", "Unexpected error getting pixels: ${e.message}", e)
        return 0.0f
    }

    // The weights 299, 587 and 114 sum to 1000, so the mean is in 0..255. Example: an all-white
    // 2x2 gives 1020000 / 4000.0 = 255.0.
    for (pixel in pixels) {
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        // 使用标准的亮度公式
        totalBrightness += (r * 299 + g * 587 + b * 114)
    }

    // 计算平均亮度，保留两位小数
    val averageBrightnessScaled = totalBrightness.toDouble() / (width * height * 1000.0)
    // Rounds to two decimals, e.g. 127.456 becomes 127.46.
    return (kotlin.math.round(averageBrightnessScaled * 100) / 100.0).toFloat()

}
}
