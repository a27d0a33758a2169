/*
 * Loads an image from a path, turns its pixels upright from the EXIF rotation, draws a logo in the
 * top-left corner and one or two lines of text with a location icon in the bottom-left corner, and
 * saves the result as a JPEG in the app's external pictures directory. Every drawn size is scaled
 * by the ratio of the image diagonal to the diagonal of a 1080×1920 base. After the JPEG is
 * written, parts split from the watermark text are written back as EXIF tags. If the source is
 * missing or cannot be decoded, the source path comes back unchanged.
 */
package com.evmedex.im.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Environment
import android.util.Base64

import androidx.core.graphics.withSave
import androidx.exifinterface.media.ExifInterface

import com.fenlenor.log.Logger
import com.evmedex.im.R

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.sqrt

object WatermarkHelper {
    
    // 基准图片尺寸和水印元素大小（用于按比例缩放）
    private const val BASE_IMAGE_WIDTH = 1080
    private const val BASE_IMAGE_HEIGHT = 1920
    private const val BASE_LOGO_SIZE = 300 // Logo图标基准尺寸
    private const val BASE_TEXT_SIZE = 36 // 文字基准字号
    private const val BASE_LINE_SPACING = 12 // 行间距基准值
    private const val BASE_ICON_SIZE = 32 // 位置图标基准尺寸
    private const val BASE_MARGIN = 20 // 边距基准值

    /**
     * 给图片添加文字水印
     * @param context 上下文
     * @param srcPath 源图片路径
     * @param watermarkText 水印文字
     * @param locationDesc 位置描述
     */
    fun addTextWatermark(
        context: Context,
        srcPath: String,
        watermarkText: String = "",
        textColor: Int = Color.WHITE,
        locationDesc: String = "",
    ): String {
        val srcFile = File(srcPath)
        if (!srcFile.exists()) {
            return srcPath
        }

        // 加载原图
        val options =
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

        // An undecodable file gives null here, and the source path is returned without any output.
        var srcBitmap = BitmapFactory.decodeFile(srcPath, options) ?: return srcPath
        // The new JPEG carries no orientation tag, so the pixels are turned upright first.
        val rotation = ExifInterface(srcPath).rotationDegrees
        if (rotation != 0) {
            // The old bitmap is recycled inside also, which runs before the assignment, so it is
            // the unrotated one that is freed.
            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
                .also { srcBitmap.recycle() }
        }
        // 创建可修改的位图副本
        val watermarkBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true)

        // 基于基准分辨率（1080*1920）计算缩放比例
        val imageWidth = srcBitmap.width
        val imageHeight = srcBitmap.height
        val baseDiagonal = sqrt(BASE_IMAGE_WIDTH * BASE_IMAGE_WIDTH + BASE_IMAGE_HEIGHT * BASE_IMAGE_HEIGHT.toDouble())
        val currentDiagonal = sqrt(imageWidth * imageWidth + imageHeight * imageHeight.toDouble())
        // For a 3024×4032 photo the diagonal is 5040 and the base is about 2202.9, giving a ratio
        // of about 2.288, so the icon becomes 73, the logo 686, the margin 45 and the spacing 27.
        val scaleRatio = (currentDiagonal / baseDiagonal).toFloat()

        // 根据比例缩放各个元素的大小
        val scaledIconSize = (BASE_ICON_SIZE * scaleRatio).toInt()
        val scaledLogoSize = (BASE_LOGO_SIZE * scaleRatio).toInt()
        val scaledMargin = (BASE_MARGIN * scaleRatio).toInt()
        val lineSpacing = (BASE_LINE_SPACING * scaleRatio).toInt()

        val canvas = Canvas(watermarkBitmap)
        // 设置水印样式
        val paint =
            Paint().apply {
                isAntiAlias = true
                color = textColor
                // Truncated to whole pixels first, so a ratio of 2.288 gives 82 rather than 82.36.
                textSize = (BASE_TEXT_SIZE * scaleRatio).toInt().toFloat()
                // Set after color, so this replaces any alpha in textColor. The same paint draws the
                // logo and icon, so they are semi-transparent too.
                alpha = 180 // 设置透明度（0-255）
                typeface = Typeface.DEFAULT_BOLD
            }


        // A null from decoding or an exception both leave no logo, and the ?.let below then skips
        // drawing.
        var logoBitmap = try {
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_logo)
        } catch (e: Exception) {
            null
        }
        canvas.withSave {
            logoBitmap?.let { bitmap ->
                // 根据原始图片比例调整logo尺寸
                val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                // 使用等比缩放适应区域
                // 根据比例计算最终的宽高
                val (adjustedWidth, adjustedHeight) =
                    if (aspectRatio >= 1.0f) {
                        // 宽图片 - 以宽度为准
                        val width = scaledLogoSize
                        val height = (scaledLogoSize / aspectRatio).toInt()
                        Pair(width, height)
                    } else {
                        // 高图片 - 以高度为准
                        val height = scaledLogoSize
                        val width = (scaledLogoSize * aspectRatio).toInt()
                        Pair(width, height)
                    }
                val scaledLogo = Bitmap.createScaledBitmap(bitmap, adjustedWidth, adjustedHeight, true)
                drawBitmap(scaledLogo, scaledMargin.toFloat(), scaledMargin.toFloat(), paint)
            }
        }


        canvas.withSave {
            // Text baseline: from the bottom edge, step up half a margin, then one text line
            // height, the spacing and the icon row, then the descent, so the text line, the
            // spacing and the icon row all fit above the bottom margin.
            val initWatermarkY = srcBitmap.height.toFloat() - scaledMargin / 2 - ((paint.descent() - paint.ascent()) +
                    lineSpacing + scaledIconSize) - paint.descent()
            drawText(watermarkText, scaledMargin.toFloat(), initWatermarkY, paint)
            // The top of the icon row sits one lineSpacing below the lowest point of the first
            // text line.
            val initLocationY = initWatermarkY + paint.descent() + lineSpacing

            var locationIcon: Bitmap? = null
            try {
                locationIcon =
                    BitmapFactory.decodeResource(context.resources, R.drawable.ic_location2)
            } catch (e: Exception) {
                locationIcon = null
            }
            if (locationIcon != null) {
                val scaledIcon = Bitmap.createScaledBitmap(locationIcon, scaledIconSize, scaledIconSize, true)
                val initIconX = scaledMargin.toFloat()
                drawBitmap(scaledIcon, initIconX, initLocationY, paint)

                if (locationDesc.isNotBlank()) {
                    // The text starts half a margin to the right of the icon; the baseline is
                    // shifted from the icon's vertical centre by half of ascent plus descent, so
                    // the glyphs are centred on the icon.
                    drawText(locationDesc, (scaledMargin + scaledIconSize + scaledMargin / 2).toFloat(), initLocationY + scaledIconSize / 2 - ((paint.ascent() + paint.descent()) / 2), paint)
                }
            } else {
                // 没有图标时，直接绘制位置描述
                if (locationDesc.isNotBlank()) {
                    // With no icon, the location line goes one full line height plus spacing below
                    // the first baseline.
                    drawText(locationDesc, scaledMargin.toFloat(), initWatermarkY +
                       (paint.descent() - paint.ascent()) + lineSpacing, paint)
                }
            }
        }



        // 保存水印处理后的图片
        val outputDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The output name depends only on the source file name, so a second call for the same name
        // overwrites the earlier output.
        val outputFile = File(outputDir, "watermark_${srcFile.name}")

        // 保存水印处理后的图片
        var dateTime = ""
        var userName = ""
        var cameraInfo = ""
        // From watermarkText, the first two space-separated tokens become dateTime. The last token splits
        // on "-" into cameraInfo (first part) and userName (last part). For example, "A B C-D"
        // gives "A B", "C" and "D". With no "-", both get the whole token. A single token leaves
        // dateTime empty.
        runCatching {
            watermarkText.split(" ").let {
                if (it.size > 1) {
                    dateTime = it[0] + " " + it[1]
                }
                it.last().let {
                    cameraInfo = it.split("-").first()
                    userName = it.split("-").last()
                }
            }
            // Any exception in this block is only printed; the file may then be missing, and the
            // exists check below skips the EXIF step.
            FileOutputStream(outputFile).use { out ->
                watermarkBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
        }.onFailure {
            it.printStackTrace()
        }

        // 添加Exif信息
        if (outputFile.exists()) {
            try {
                // The tags are written to the JPEG saved above, which carries no EXIF of its own.
                // With Base64.DEFAULT each encoded value wraps at 76 characters and ends with a
                // newline.
                val exifInterface = ExifInterface(outputFile.absolutePath)
                // 注意：Exif信息可能需要Base64编码，避免特殊字符导致的问题
                val userNameEncoded =
                    Base64.encodeToString(
                        userName.toByteArray(Charsets.UTF_8),
                        Base64.DEFAULT,
                    )
                val locationDescEncoded =
                    Base64.encodeToString(
                        locationDesc.toByteArray(Charsets.UTF_8),
                        Base64.DEFAULT,
                    )
                val cameraInfoEncoded =
                    Base64.encodeToString(
                        cameraInfo.toByteArray(Charsets.UTF_8),
                        Base64.DEFAULT,
                    )
                exifInterface.setAttribute(ExifInterface.TAG_ARTIST, userNameEncoded) // 用户姓名（已Base64编码）
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, locationDescEncoded) // 定位信息（已Base64编码）
                // dateTime must be in the EXIF form yyyy:MM:dd HH:mm:ss; if the first two tokens
                // are in any other form, getNowDate writes the current time.
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, getNowDate(dateTime))
                exifInterface.setAttribute(ExifInterface.TAG_COPYRIGHT, cameraInfoEncoded)
                // 保存Exif信息到文件
                exifInterface.saveAttributes()
            } catch (e: Exception) {
                e.printStackTrace()
                // 添加失败不影响图片使用，只记录日志
                Logger.e("添加EXIF信息失败: ${e.message}")
            }
        }


        // 释放资源
        srcBitmap.recycle()
        // Both bitmaps are freed only after the JPEG is written, since compress reads
        // watermarkBitmap.
        watermarkBitmap.recycle()
        // The output path is returned even when only part of the steps succeeded.
        return outputFile.absolutePath
    }

    private fun getNowDate(currentTime: String): String {
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing. Text that cannot be parsed, including an empty string, throws, and the current
        // time is used. A valid value is parsed and formatted again in the same pattern.
        val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()) // 格式化日期
        try {
            // 解析日期字符串
            val date = sdf.parse(currentTime) // 将字符串转换为日期对象
            // 检查解析结果
            if (date == null) {
                // 处理解析错误，使用当前时间
                return sdf.format(System.currentTimeMillis()) // 获取当前日期
            }
            // 格式化日期
            return sdf.format(date)
        } catch (e: Exception) {
            // 处理解析异常，使用当前时间
            return sdf.format(System.currentTimeMillis()) // 获取当前日期
        }
    }
}
