package com.fenlenor.utils

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.fenlenor.image.isEmptyBitmap
import com.fenlenor.util.CacheFileUtils
import com.fenlenor.util.ContextHolder
import java.io.File

/**
 * 图片操作
 */
object ImageUtils {

    fun getBitmap(file: File?): Bitmap? = file?.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.absolutePath) }

    /**
     * Decodes the resource scaled down by a power of two so that it is no larger than needed for
     * [maxWidth] x [maxHeight].
     */
    fun getBitmap(resId: Int, maxWidth: Int, maxHeight: Int): Bitmap? {
        val res = ContextHolder.get().resources
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeResource(res, resId, options)
    }

    /**
     * The largest power of two that keeps the decoded size at least [maxWidth] x [maxHeight]
     * (1 when the image is already smaller, or when a bound is not positive).
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, maxWidth: Int, maxHeight: Int): Int {
        var height = options.outHeight
        var width = options.outWidth
        var inSampleSize = 1
        if (maxWidth <= 0 || maxHeight <= 0) return inSampleSize
        while (height > maxHeight * 2 && width > maxWidth * 2) {
            height = height shr 1
            width = width shr 1
            inSampleSize = inSampleSize shl 1
        }
        return inSampleSize
    }

    fun recycleCompat(src: Bitmap, recycle: Boolean) {
        if (recycle && !src.isRecycled) src.recycle()
    }

    /**
     * Recycles [src] when asked and when it is not this bitmap itself, then returns this bitmap.
     */
    fun Bitmap.recycleOld(src: Bitmap, recycle: Boolean): Bitmap = also { if (it !== src) recycleCompat(src, recycle) }

    fun <R> Bitmap?.withNotEmpty(block: (Bitmap) -> R): R? = this?.takeIf { !it.isEmptyBitmap() && !it.isRecycled }?.let(block)

    /**
     * 保存图片到相册 DCIM/包名，返回保存的文件；保存失败返回 null
     */
    fun save2Album(src: Bitmap, format: Bitmap.CompressFormat, quality: Int = 100, recycle: Boolean = false): File? {
        val app = ContextHolder.get()
        val suffix = if (format == Bitmap.CompressFormat.JPEG) "jpg" else format.name.substringBefore('_').lowercase()
        val fileName = "${System.currentTimeMillis()}_$quality.$suffix"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(CacheFileUtils.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), app.packageName)
            val file = File(dir, fileName)
            if (src.withNotEmpty(SaveBitmap(file, src, format, quality, recycle)) != true) return null
            FileUtils.notifySystemToScan(file)
            return file
        }
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/$suffix")
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/${app.packageName}")
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        val resolver = app.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        val written = runCatching {
            resolver.openOutputStream(uri)?.use { src.compress(format, quality, it) } ?: false
        }.onFailure { it.printStackTrace() }.getOrDefault(false)
        if (!written) {
            resolver.delete(uri, null, null)
            return null
        }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        recycleCompat(src, recycle)
        return UriUtils.uri2File(uri)
    }
}
