/*
 * Decodes one-dimensional barcodes from a Bitmap. The image is turned into a greyscale source,
 * binarized by HybridBinarizer, and passed to one shared MultiFormatOneDReader that is limited to
 * a fixed list of formats. read blocks and throws on failure, while readCoroutine runs it on the
 * IO dispatcher and logs any exception before rethrowing it.
 */
package com.fenlenor.util.zxing

import android.graphics.Bitmap
import com.fenlenor.log.Logger
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.oned.MultiFormatOneDReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.EnumMap

object BarCode{
    @Suppress("UNCHECKED_CAST")
    private val decodeHints: EnumMap<DecodeHintType, Any?> by lazy {
        val decodeHints = EnumMap<DecodeHintType, Any?>(DecodeHintType::class.java)
        decodeHints[DecodeHintType.POSSIBLE_FORMATS] = listOf(
                BarcodeFormat.EAN_13,       //一维码 EAN/ISBN
                BarcodeFormat.UPC_A,        //一维码 UPC
                BarcodeFormat.EAN_8,

                BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128,
                BarcodeFormat.ITF,          //一维码 全球物流
                BarcodeFormat.CODABAR,      //一维码 图书 血库
                BarcodeFormat.RSS_14,
                BarcodeFormat.RSS_EXPANDED  //一维码 扩展码
        )
        decodeHints[DecodeHintType.CHARACTER_SET] = "UTF-8"
        decodeHints[DecodeHintType.TRY_HARDER] = true

        decodeHints
    }

    /**
     * A single reader serves every call, so all decoding goes through the lock in read.
     */
    private val reader: MultiFormatOneDReader by lazy { MultiFormatOneDReader(decodeHints) }


    /**
     * 读取Bitmap
     * @param bitmap 需要读取的Bitmap
     * @return 读取到的条形码内容
     */
    @Throws(FormatException::class, NotFoundException::class)
    fun read(bitmap: Bitmap): String {
        val binaryBitmap = BinaryBitmap(HybridBinarizer(BitmapLuminanceSource(bitmap)))

        // Decode and reset run under one lock on the shared reader, so a concurrent call never
        // sees it between these two steps.
        val result = synchronized(reader) {
            val decoded = reader.decode(binaryBitmap)
            reader.reset()
            decoded
        }

        return result.text
    }

    suspend fun readCoroutine(bitmap: Bitmap) = withContext(Dispatchers.IO) {
        try {
            read(bitmap)
        } catch (e: Exception) {
            Logger.printThrowable(e)
            throw e
        }
    }
}
