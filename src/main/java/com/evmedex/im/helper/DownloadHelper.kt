/*
 * Saves downloaded or local media files into the device's shared gallery. Downloads go through
 * withPermission, which runs the work only when the top activity's media permission request
 * succeeds and turns a null outcome into a message and a null return. Downloaded results are
 * routed by save2Album: non-GIF images are decoded to a bitmap and saved with a chosen format,
 * while GIFs are byte-copied into a DCIM folder before Android 10 or into a pending MediaStore row
 * that is released afterwards. saveVideoToGallery and saveSingleImageToGallery use the same
 * insert, stream-copy and clear-pending steps for a FileData on disk, deleting the inserted row if
 * an exception occurs. Album-save failures caught in save2Album and saveGif2Album are recorded on
 * the ResultInfo's throwable rather than thrown.
 */
package com.evmedex.im.helper

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.fenlenor.android.helper.withTopActivity
import com.fenlenor.extensions.fileSuffix
import com.fenlenor.image.isOpaque
import com.fenlenor.util.CacheFileUtils
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.DownloadManager
import com.fenlenor.util.ResultInfo
import com.fenlenor.util.Utils
import com.fenlenor.utils.FileUtils
import com.fenlenor.utils.ImageUtils
import com.fenlenor.utils.LogUtils
import com.fenlenor.utils.UriUtils
import java.io.BufferedInputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll

object DownloadHelper {

    /**
     * 下载多个文件
     * @param list MutableList<String>
     * @param progress 当前下载的数量，总共要下载的数量
     * @return Unit
     */
    suspend fun downloadFileBatch(
        list: MutableList<String>,
        progress: (suspend (count: Long, total: Long) -> Unit)? = null
    ) {
        coroutineScope {
            withPermission {
                kotlin.runCatching {
                    // The total is fixed once, before any job starts; an empty list reports
                    // progress(0, 0), joinAll returns at once and the success message is shown.
                    val count = list.size.toLong()
                    progress?.invoke(0L, count)
                    // 下载完成的数量
                    val completeCount = AtomicInteger(0)
                    // One child job per URL, each given its list index; joinAll suspends until all
                    // of them finish, so onSuccess runs only after every job has completed.
                    list.mapIndexed { index, url ->
                        DownloadManager.getChildJob(url, completeCount, index) {
                            // Failures that save2Album catches are stored on the result instead of
                            // thrown, so they do not reach onFailure below.
                            save2Album(it)
                            progress?.invoke(completeCount.get().toLong(), count)
                        }
                    }.joinAll()
                }.onFailure {
                    Utils.showMsg("下载失败")
                }.onSuccess {
                    Utils.showMsg("下载完成")
                }
                // The block ends with the non-null scope, so withPermission sees a non-null result
                // and does not also show its default failure message.
                this@coroutineScope
            }
        }
    }

    suspend fun downloadFile(
        url: String,
        fileName: String = "",
        isShowMsg: Boolean = true,
        progress: (suspend (value: Long, max: Long) -> Unit)? = null
    ): ResultInfo? {
        // The callback given to getResult displays its third argument as a message; a denied
        // permission makes this return null instead.
        return withPermission(isShowMsg) {
            DownloadManager.getResult(DownloadManager.downloadFile(url, fileName, progress)) { _, _, it ->
                Utils.showMsg(it)
            }
        }
    }

    private suspend fun <R> withPermission(
        isShowMsg: Boolean = true,
        defMsg: String = "下载失败请稍后重试",
        block: suspend () -> R
    ): R? {
        val result = withTopActivity {
            // Returning null on denial is what tells the caller below that no work ran.
            return@withTopActivity if (!it.requestAllMediaPermission()) {
                LogUtils.e("存储卡读写权限获取失败")
                if (isShowMsg) Utils.showMsg("存储卡读写权限获取失败")
                null
            } else {
                block.invoke()
            }
        }
        @Suppress("UNCHECKED_CAST")
        return if (result == null) {
            if (isShowMsg) Utils.showMsg(defMsg)
            LogUtils.e(defMsg)
            null
        } else {
            // R is erased at runtime, so this cast is unchecked and only restores the block's own
            // type.
            result as R
        }
    }

    internal fun save2Album(
        info: ResultInfo,
    ) {
        // Results that are not images are ignored; GIFs take a raw byte copy instead of passing
        // through a bitmap.
        if (info.isImage) {
            if (!info.isGif) {
                kotlin.runCatching {
                    val bitmap = ImageUtils.getBitmap(info.file) ?: throw NullPointerException("图片不存在")
                    // Fully opaque bitmaps are saved as JPEG and any with transparency as PNG,
                    // both at quality 100.
                    val format = if (bitmap.isOpaque()) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
                    // A null from the save is turned into an exception so it falls into onFailure
                    // and gets recorded on info.
                    ImageUtils.save2Album(bitmap, format, 100, true) ?: throw NullPointerException("图片不存在")
                }.onFailure {
                    it.printStackTrace()
                    saveError(info, "保存相册失败")
                }
            } else {
                saveGif2Album(info)
            }
        }
    }

    private fun saveGif2Album(
        info: ResultInfo,
    ): File? {
        // A result without a file returns null and records no error.
        val file = info.file ?: return null
        val packageName = ContextHolder.get().packageName
        // Below Android 10 the GIF is copied into DCIM/<packageName> and the media scanner is
        // notified; exceptions from this copy are not caught here.
        return if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            val extFile =
                "${CacheFileUtils.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}/$packageName"
            val targetFile = CacheFileUtils.createFile(
                fileName = info.fileName,
                dirName = extFile
            )
            FileUtils.copy(file, targetFile)
            FileUtils.notifySystemToScan(targetFile)
            targetFile
        }else {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME,info.fileName)
            values.put(MediaStore.Images.Media.MIME_TYPE,"image/gif")
            // 指定保存的目录
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/$packageName")
            // IS_PENDING 1 keeps the new row hidden from other apps until it is cleared after the
            // write.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)

            // The external images collection is used only when external storage is mounted.
            val extUri = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.INTERNAL_CONTENT_URI
            }

            val resolver = ContextHolder.get().contentResolver
            // 保存图片
            var uri = resolver.insert(extUri, values)
            // Inserting can return null, which is handled in the else branch below.
            val name = uri
            var targetFile: File? = null
            if (name != null) {
                kotlin.runCatching {
                    val os = resolver.openOutputStream(name)
                    if (os != null) {
                        os.use {
                            BufferedInputStream(file.inputStream(), 1024 * 8).use { bufferedInputStream ->
                                val buffer = ByteArray(1024 * 8)
                                var len = 0
                                // Reads 8 KB at a time until read returns -1, writing only the
                                // bytes actually read, so the last partial chunk is copied
                                // exactly.
                                while (len != -1) {
                                    len = bufferedInputStream.read(buffer)
                                    if (len != -1) {
                                        it.write(buffer, 0, len)
                                    }
                                }
                            }
                            // 标记为写入完成
                            values.clear()
                            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                            resolver.update(name, values, null, null)
                            // Only set when the stream opened and the copy completed; otherwise
                            // the method returns null.
                            targetFile = UriUtils.uri2File(name)
                        }

                    }
                }.onFailure {
                    it.printStackTrace()
                    saveError(info, "保存相册失败")
                    // Removes the inserted row so a failed copy does not leave an empty pending
                    // entry.
                    if (uri != null) resolver.delete(uri, null, null)
                }

            }else{
                LogUtils.e("获取Uri失败")
                saveError(info, "保存相册失败")
            }
            targetFile
        }
    }

    private fun saveError(
        info: ResultInfo,
        msg: String
    ) {
        // The error is stored rather than thrown; callers learn of it only by checking
        // info.throwable.
        info.throwable = NullPointerException(msg)
    }


    fun saveVideoToGallery(context: Context, sourceFile: FileData): Uri? {
        val file = File(sourceFile.path)
        // 检查文件是否存在
        if (!file.exists() || file.length() == 0L) {
            LogUtils.e("图片文件不存在或为空："+file.path)
            return null
        }

        var insertedUri: Uri? = null
        return try {
            // 构造 ContentValues
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "VID_${System.currentTimeMillis()}.mp4")
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                // DATE_ADDED is in seconds, so for example 1700000000123 ms becomes 1700000000.
                put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis()/1000) // 添加时间戳
                // 适配不同 Android 版本设置存储路径
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later the location is a relative path plus a pending flag
                    // instead of a file path.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/ayt") // 存入 Movies 子目录
                    put(MediaStore.MediaColumns.IS_PENDING, 1) // 标记文件正在写入
                } else {
                    // Android 9 及以下直接指定文件路径
                    val externalStorageDirectory =
                        Environment.getExternalStorageDirectory()
                    val moviesDir = File("$externalStorageDirectory/Movies/ayt")
                    if (!moviesDir.exists()) moviesDir.mkdirs()
                    // The legacy DATA path keeps the source file's name, not the generated display
                    // name.
                    val destFile = File(moviesDir, file.name)
                    put(MediaStore.MediaColumns.DATA, destFile.absolutePath) // 废弃但可用
                }
            }

            // 插入 MediaStore
            val contentResolver: ContentResolver = context.contentResolver
            val uri = contentResolver.insert(
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Video.Media.INTERNAL_CONTENT_URI
                },
                values
            ) ?: return null
            // Kept outside the try body so the catch block can delete the row.
            insertedUri = uri

            // 复制文件流
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                file.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            // 标记写入完成
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0) // 标记写入完成
                contentResolver.update(uri, values, null, null)
            }

            uri // 返回插入的 Uri
        } catch (e: Exception) {
            e.printStackTrace()
            // Cleanup is wrapped so a failing delete cannot throw out of the catch block; the
            // method still returns null.
            insertedUri?.let { uri -> kotlin.runCatching { context.contentResolver.delete(uri, null, null) } }
            null
        }
    }

    fun saveSingleImageToGallery(
        context: Context,
        fileData: FileData
    ): Uri? {
        val file = File(fileData.path)
        // 1. 检查文件是否存在
        if (!file.exists() || file.length() == 0L) {
            LogUtils.e("图片文件不存在或为空："+fileData.path)
            return null
        }

        var insertedUri: Uri? = null
        return try {
            // 2. 生成显示名称（带扩展名，和源文件一致）
            val displayName = "IMG_${System.currentTimeMillis()}.${fileData.name.fileSuffix()}"
            // The MIME type comes from the FileData, whereas the video method always uses
            // video/mp4.
            val mimeType = fileData.mimeType

            // 3. 构造ContentValues（适配Android版本）
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+：设置相对路径，标记为正在写入
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM+ "/ayt")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                } else {
                    // Android 9及以下：兼容直接拼接路径（仍有警告但可用）
                    val publicDir = File("${Environment.getExternalStorageDirectory()}/DCIM/ayt")
                    if (!publicDir.exists()) publicDir.mkdirs()
                    // Below Android 10 the DATA path uses the generated display name.
                    put(MediaStore.MediaColumns.DATA, "${publicDir.absolutePath}/$displayName")
                }
            }

            // 4. 插入到MediaStore
            val contentResolver = context.contentResolver
            val contentUri = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.INTERNAL_CONTENT_URI
            }
            // A failed insert logs and returns null straight from the function, leaving nothing to
            // clean up.
            val imageUri = contentResolver.insert(contentUri, values) ?: run {
                LogUtils.e("插入MediaStore失败")
                return null
            }
            insertedUri = imageUri

            // 5. 复制文件内容（流复制）
            contentResolver.openOutputStream(imageUri)?.use { outputStream ->
                file.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: run {
                // A null output stream deletes the inserted row and returns null.
                contentResolver.delete(imageUri, null, null)
                LogUtils.e("打开输出流失败")
                return null
            }

            // 6. 标记写入完成（Android 10+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                // Only Android 10 and later set the pending flag, so only they need it cleared.
                contentResolver.update(imageUri, values, null, null)
            }

            imageUri // 返回保存的Uri
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("保存图片异常："+e.message)
            insertedUri?.let { uri -> kotlin.runCatching { context.contentResolver.delete(uri, null, null) } }
            null
        }
    }
}
