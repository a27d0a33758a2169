/*
 * Encodes a string into a QR code drawn on an Android Bitmap, and decodes a QR code from a Bitmap
 * back to text. Encoding runs from createQRCode through getBitMatrix, which converts the ZXing
 * encoder's byte matrix into a BitMatrix; each dark module is then painted as a square on a
 * Canvas. Decoding shares one lazily built QRCodeReader and one hint map across calls. The
 * coroutine variants run the same work on Dispatchers.IO, log any exception and rethrow it to the
 * caller.
 */
package com.fenlenor.util.zxing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

import com.fenlenor.log.Logger

import java.util.EnumMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object QRCode {
    /**
     * Limits decoding to QR codes, reads text as UTF-8 and asks ZXing to spend more effort looking
     * for a code.
     */
    private val decodeHints by lazy {
        EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
            put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE)
            put(DecodeHintType.CHARACTER_SET, "UTF-8")
            put(DecodeHintType.TRY_HARDER, true)
        }
    }

    /**
     * One reader is reused by every read call and is reset after each successful decode.
     */
    private val reader by lazy {
        QRCodeReader()
    }

    /**
     * Only checks size, which plays no part in the matrix dimensions; these depend only on the QR
     * version the encoder picks. An empty contents or negative size throws
     * IllegalArgumentException.
     */
    private fun getBitMatrix(
        contents: String,
        size: Int,
        hints: Map<EncodeHintType, Any>
    ): BitMatrix {
        if (contents.isEmpty())
            throw IllegalArgumentException("Found empty contents")
        if (size < 0)
            throw IllegalArgumentException("Requested dimensions are too small: $size * $size")
        // 生成二维码算法
        val writerResult = Encoder.encode(
            contents,
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) ErrorCorrectionLevel.valueOf(
                hints[EncodeHintType.ERROR_CORRECTION].toString()
            ) else ErrorCorrectionLevel.L,
            hints
        )
        // The encoder's matrix holds bytes per module; a value of 1 marks a dark module and is
        // copied as a set bit below.
        val matrixTemp = writerResult.matrix
        // 构造相应的位图
        val matrix = BitMatrix(matrixTemp.width, matrixTemp.height)
        val width = matrix.width
        var x = 0
        while (x < width) {
            val height = matrix.height
            var y = 0
            while (y < height) {
                if (matrixTemp[x, y].toInt() == 1) {
                    matrix.setRegion(x, y, 1, 1)
                }
                y++
            }
            x++
        }
        return matrix
    }

    /**
     * 自动缩放
     *
     * @param msg             二维码的字符内容
     * @param size            二维码的大小
     * @param margin          二维码的外边距。二维码本身会自动留出一定的空间，所以常设margin = 0，以便于灵活设定留下的空间。
     * @param foreColor       二维码的颜色
     * @param backColor       二维码的留白部分的颜色。默认白色。
     * @param errorCorrectionLevel 二维码的模糊容错能力
     * @return Bitmap
     */
    fun createQRCode(
        msg: String,
        size: Int,
        margin: Float = 0f,
        foreColor: Int = Color.BLACK,
        backColor: Int = Color.WHITE,
        errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.L
    ): Bitmap {
        if (margin < 0)
            throw IllegalArgumentException("margin < 0")
        // Space left for the modules once the margin is taken from both sides, e.g. size 200 and
        // margin 10 give 180.
        val codeSize = size - 2 * margin
        if (codeSize <= 0)
            throw IllegalArgumentException("size - margin * 2 <= 0")
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 0, // 二维码的外边距。二维码本身会自动留出一定的空间.
            EncodeHintType.ERROR_CORRECTION to errorCorrectionLevel
        )
        // Encoding errors, such as text too long for the chosen correction level, propagate from
        // here.
        val matrix: BitMatrix = getBitMatrix(msg, size, hints)
        // 创建位图
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 画布留白（背景填充）
        canvas.drawColor(backColor)

        // 画笔
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = foreColor
        paint.isAntiAlias = true

        //均分--每块大小
        val pieceSize = (codeSize * 1.0f) / matrix.width
        // The rectangle starts at (margin, margin) with both sides pieceSize long, and offsetTo
        // keeps that size while moving it.
        val rectSize = pieceSize + margin
        val rectF = RectF(margin, margin, rectSize, rectSize)

        // With codeSize 180 and a 21-module matrix, pieceSize is about 8.57, so module (2, 0) is
        // drawn with its left edge at 2 × 8.57 + 10 ≈ 27.1.
        for (i in 0..<matrix.width) {
            for (j in 0..<matrix.height) {
                if (matrix[i, j]) {
                    // 偏移
                    rectF.offsetTo(pieceSize * i + margin, pieceSize * j + margin)
                    // 画方块
                    canvas.drawRect(rectF, paint)
                }
            }
        }
        return bitmap
    }

    /**
     * 耗时操作切换到调度器处理，这里定义为 Dispatchers.IO
     *
     * @param msg             二维码的字符内容
     * @param size            二维码的大小
     * @param margin          二维码的外边距。二维码本身会自动留出一定的空间，所以常设margin = 0，以便于灵活设定留下的空间。
     * @param foreColor       二维码的颜色
     * @param backColor       二维码的留白部分的颜色。默认白色。
     * @param errorCorrectionLevel 二维码的模糊容错能力
     * @return Bitmap
     */
    suspend fun createQRCodeCoroutine(
        msg: String,
        size: Int,
        margin: Float = 0f,
        foreColor: Int = Color.BLACK,
        backColor: Int = Color.WHITE,
        errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.L
    ) = withContext(Dispatchers.IO) {
        // A failure is logged and then rethrown, so the caller still receives the same exception.
        try {
            createQRCode(msg, size, margin, foreColor, backColor, errorCorrectionLevel)
        } catch (e: Exception) {
            Logger.printThrowable(e)
            throw e
        }
    }

    /**
     * 从 Bitmap 扫描后的结果中读取代表字符串内容
     *
     * 耗时操作，可切换的[kotlinx.coroutines.Dispatchers.IO]调度器
     *
     * @param bitmap 包含二维码的位图
     * @return 二维码中的字符串内容
     */
    fun read(bitmap: Bitmap): String {
        val source = BitmapLuminanceSource(bitmap)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
        // Throws if no QR code is found or it cannot be decoded; in that case the reset below is
        // skipped.
        val result = reader.decode(binaryBitmap, decodeHints)
        reader.reset()
        return result.text
    }

    suspend fun readCoroutine(bitmap: Bitmap) = withContext(Dispatchers.IO) {
        // Same log-and-rethrow handling as createQRCodeCoroutine, with decoding run on the IO
        // dispatcher.
        try {
            read(bitmap)
        } catch (e: Exception) {
            Logger.printThrowable(e)
            throw e
        }
    }
}
