/*
 * Converts cached values to byte arrays and back, so a byte-based store can hold them. Byte arrays
 * pass through unchanged, strings are encoded as text, bitmaps are stored as PNG, and drawables
 * reuse the bitmap conversion. A recycled bitmap, or a drawable that is not a BitmapDrawable,
 * becomes an empty array.
 */
package com.fenlenor.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.fenlenor.util.ContextHolder
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * 缓存类型转换接口
 */
interface CacheConvert<T> {

    /**
     * @param value 待转换的值
     * @return 字节数组
     * @throws IOException
     */
    @Throws(IOException::class)
    fun toByteArray(value: T): ByteArray

    /**
     * @param bytes 字节数组
     * @return 目标实例
     */
    fun fromByteArray(bytes: ByteArray): T

    /**
     * [ByteArray] 缓存支持
     */
    object ByteArrayConvert : CacheConvert<ByteArray> {
        override fun toByteArray(value: ByteArray): ByteArray {
            return value
        }

        override fun fromByteArray(bytes: ByteArray): ByteArray {
            return bytes
        }
    }

    /**
     * [String] 缓存支持
     */
    object StringConvert : CacheConvert<String> {
        /**
         * Kotlin's default charset here is UTF-8, which matches the decoding in fromByteArray, so
         * text survives the round trip.
         */
        override fun toByteArray(value: String): ByteArray {
            return value.toByteArray()
        }

        override fun fromByteArray(bytes: ByteArray): String {
            return String(bytes)
        }
    }

    /**
     * [Bitmap] 缓存支持，缓存为PNG格式。
     */
    object BitmapConvert : CacheConvert<Bitmap> {
        @Throws(IOException::class)
        override fun toByteArray(value: Bitmap): ByteArray {
            // A recycled bitmap is skipped so that compress is never called on it.
            if (value.isRecycled) {
                // 提前判断是否已经被回收 如果回收则返回空数组
                return byteArrayOf()
            }
            // The use block closes the stream after its bytes are copied. The quality value of 70
            // has no effect because PNG is lossless.
            ByteArrayOutputStream().use { os ->
                value.compress(Bitmap.CompressFormat.PNG, 70, os)
                os.flush()
                return os.toByteArray()
            }
        }

        override fun fromByteArray(bytes: ByteArray): Bitmap {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.count())
        }
    }

    /**
     * [Drawable] 缓存支持
     */
    object DrawableConvert : CacheConvert<Drawable> {
        @Throws(IOException::class)
        override fun toByteArray(value: Drawable): ByteArray {
            // Only a drawable backed by a bitmap yields data. Any other kind, such as a vector
            // drawable, is stored as an empty array.
            return when (value) {
                is BitmapDrawable -> BitmapConvert.toByteArray(value.bitmap)
                else -> byteArrayOf()
            }
        }

        override fun fromByteArray(bytes: ByteArray): Drawable {
            val bitmap = BitmapConvert.fromByteArray(bytes)
            // The resources from ContextHolder give the drawable the device's display metrics.
            val drawable = BitmapDrawable(ContextHolder.get().resources, bitmap)
            // The bounds are set to the bitmap's pixel size so the drawable can be drawn without
            // the caller setting bounds first.
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            return drawable
        }
    }

}
