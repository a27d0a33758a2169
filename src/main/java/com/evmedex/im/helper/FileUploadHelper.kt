/*
 * Reads, compresses and uploads files that the user selected. Each file is described by a FileData
 * holding either a filesystem path or a content Uri. withContent turns a FileData into a
 * FileDataContent, and the isPath, isUri, withInput and withFile extensions replace its value with
 * the action's result only when the current value has the matching type, so a chain acts on
 * whichever source exists. FileUploadHelper passes a batch through a media permission check and
 * then through uploadFiles. It sends files either to object storage, with metadata JSON and a
 * background log call, or to the GPS picture endpoint, and keys the results by each file's
 * fileKey.
 */
package com.evmedex.im.helper

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.fenlenor.util.ContextHolder
import java.io.File
import java.io.InputStream
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fenlenor.image.BitmapProcess
import com.fenlenor.image.toByteArray
import com.evmedex.im.model.MimeType
import com.evmedex.im.model.repository.AppRepository
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.EMPTY_BYTE_ARRAY
import org.json.JSONArray
import org.json.JSONObject

/**
 * A path takes priority over a Uri. When neither is set, the result is a failure, and any
 * exception while building the content also becomes a failure.
 */
fun <T> FileData.withContent(): FileDataContent<T> {
    return runCatching {
        if (isPath()) {
            // 直接路径
            FileDataContent.path<T>(path)
        } else if (isUri()) {
            FileDataContent.uri<T>(uri!!)
        } else {
            FileDataContent.failure(NullPointerException("文件不存在"))
        }
    }.getOrDefault(FileDataContent.failure(NullPointerException("读取文件失败")))
}

/**
 * Wraps the exception as a failed FileDataContent for callers that only need an untyped value.
 */
fun createFailure(exception: Throwable): Any {
    return FileDataContent.Failure<Any>(exception)
}

/**
 * Returns the duration that the media metadata reports, in milliseconds, or 0 when the source
 * cannot be opened or has no duration. The retriever is released on both paths.
 */
fun getVideoDuration(file: FileData): Long {
    val mediaRetriever = MediaMetadataRetriever()
    val duration = runCatching {
        file.withContent<Any>().run {
            isPath { mediaRetriever.setDataSource(it) }
            isUri {
                mediaRetriever.setDataSource(ContextHolder.get(), it)
            }
        }
        val extractMetadata =
            mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        extractMetadata?.toLong() ?: 0L
    }.getOrElse {
        0L
    }
    mediaRetriever.release()
    return duration
}

fun <T> FileDataContent<T>.onFailure(action: (Throwable) -> Unit): FileDataContent<T> {
    exceptionOrNull()?.let(action)
    return this
}

/**
 * Runs the action only for a successful content whose value is still a path string, and stores the
 * action's return value as the new value.
 */
fun <T> FileDataContent<T>.isPath(action: (path: String) -> T): FileDataContent<T> {
    if (this.isSuccess && value is String) {
        setResult(action(value))
    }
    return this
}

fun <T> FileDataContent<T>.isUri(action: (uri: Uri) -> T): FileDataContent<T> {
    if (this.isSuccess && value is Uri) {
        setResult(action(value))
    }
    return this
}

/**
 * Opens the Uri through the content resolver and closes the stream after the action. If the stream
 * cannot be opened, null is stored as the result.
 */
@Suppress("UNCHECKED_CAST")
fun <T> FileDataContent<T>.withInput(action: (input: InputStream) -> T): FileDataContent<T> {
    if (this.isSuccess && value is Uri) {
        val result = ContextHolder.get().contentResolver.openInputStream(value)?.use(action)
        setResult(result as T)
    }
    return this
}

fun <T> FileDataContent<T>.withFile(action: (file: File) -> T): FileDataContent<T> {
    if (this.isSuccess && value is String) {
        action(File(value)).let {
            setResult(it)
        }
    }
    return this
}

object FileUploadHelper {
    /**
     * Files above 10 MiB are uploaded straight from their FileData by uploadObsFileImpl; smaller
     * ones are first read fully into memory.
     */
    private const val MAX_FILE_SIZE = 10 * 1024 * 1024
    private val picType = arrayListOf("bmp", "png", "jpg", "jpeg", "PNG", "JPG", "JPEG")
    /**
     * The slice starts after the last '/': "a/b.jpg?x=1" gives "b.jpg". A '?' is cut only when it
     * comes after the slash.
     */
    fun String.fileName() = lastIndexOf('/').let { it + 1 }.let { start -> substring(start, lastIndexOf('?').let { pos -> if (pos == -1 || pos < start) length else pos }) }
    /**
     * Returns the lowercased text after the last dot of fileName, so "a/B.JPG?x=1" gives "jpg" and
     * a name without a dot gives "".
     */
    fun String.fileSuffix() = fileName().substringAfterLast('.', "").lowercase(Locale.getDefault())

    /**
     * Reads the whole file from its path or its Uri, and falls back to an empty array when the
     * content failed.
     */
    private fun getFileBytes(data: FileData): ByteArray {
        val content = data.withContent<Any?>()
        if (content.isSuccess && content.value is String) content.setResult(File(content.value).readBytes())
        if (content.isSuccess && content.value is Uri) content.setResult(ContextHolder.get().contentResolver.openInputStream(content.value)?.use { stream -> stream.readBytes() })
        return content.getOrDefault(EMPTY_BYTE_ARRAY) as ByteArray
    }

    /**
     * Binary-searches the JPEG quality between minQuality and 100 so that the output stays below
     * maxByteSize. For example, with minQuality 80 the first try is 90; if the output is small
     * enough, min becomes 90 and the next try is 95, otherwise max becomes 90 and the next try is
     * 85. result keeps the bytes of the last quality tried, and the bitmap is recycled afterwards.
     * A null bitmap gives an empty array.
     */
    fun tryCompressImage(bitmap: Bitmap?, maxByteSize: Int, minQuality: Int): ByteArray {
        // Loop to find quality factor for maxByteSize.
        var result: ByteArray? = null
        var (min, max) = Pair(minQuality, 100)
        bitmap?.run {
            // A limit of zero or less, or Int.MAX_VALUE, skips the search and encodes once at
            // minQuality.
            if (maxByteSize <= 0 || maxByteSize == Int.MAX_VALUE) result = bitmap.toByteArray(quality = minQuality)
            else do {
                val mid = (min + max) / 2
                val data = bitmap.toByteArray(quality = mid)
                if (data.size < maxByteSize) min = mid
                else max = mid

                result = data
            } while (max > min && mid != (min + max) / 2)
            bitmap.recycle()
        }
        return result ?: EMPTY_BYTE_ARRAY
    }


    /**
     * Uploads the in-memory bytes under the file's objectName, and throws when the bytes are
     * empty.
     */
    private suspend fun uploadObs(fileData: FileData): String {
        HuaWeiOBSHelper.initOBS()
        return getFileBytes(fileData).takeIf { it.isNotEmpty() }?.run {
            HuaWeiOBSHelper.upload(fileData.objectName, this)
        } ?: throw Exception("当前选择的文件不支持发送")
    }


    /**
     * Returns null for a null or empty list and when the permission is refused. Otherwise it maps
     * each uploaded file's fileKey to a JSON record of its size, name, flag, URL, project id,
     * suffix and a fresh middleId. Failed files go to errorCallback and are left out of the map.
     */
    suspend fun uploadObs(
        aiParams: JSONObject?,
        componentActivity: ComponentActivity,
        filePaths: List<FileData>?,
        isVideoWithThumbnail: Boolean?,
        progressCallback: (suspend (progress: Long, total: Long) -> Unit)? = null,
        errorCallback: ((uri: String, error: Throwable) -> Unit)? = null,
    ): Map<String, JSONObject>? {
        filePaths ?: return null
        if(filePaths.isEmpty())return null;
        HuaWeiOBSHelper.initOBS()
        // optString gives "" for a missing key, so "id_card" is used only when aiParams itself is
        // null.
        val attType=aiParams?.optString("attType")?: "id_card";
        val projectSnapshotId=aiParams?.optString("projectSnapshotId")?:"";
        return with(componentActivity) {
            withPermission {
                uploadFiles(filePaths, errorCallback, progressCallback) {
                    val result = JSONObject()
                    val attUrl=uploadObsFile(it);
                    result.put("attachmentSize",it.size)
                    result.put("attachmentName",it.name)
                    result.put("recordType",it.flag)
                    result.put("attachmentUrl",attUrl)
                    result.put("projectId",it.projectId)
                    result.put("attachmentType",it.name.fileSuffix())
                    //生成唯一值
                    val middleId = createRandomName()
                    result.put("middleId",middleId)
                    // The log call is launched in the activity's lifecycle scope and is not
                    // awaited, so the map can return before the log has been saved.
                    componentActivity.lifecycleScope.launch {
                        uploadFileLog(
                            componentActivity,
                            it,
                            aiParams,
                            middleId,
                            attUrl,
                            it.projectId, projectSnapshotId, attType
                        )
                    }
                    result
                }.also {
                    // Runs once, after every upload in the batch has finished.
                    FilePartHelper.release()
                }
            }
        }
    }

    /**
     * Sends the file and AI parameters to AppRepository.uploadFile on the IO dispatcher, then
     * saves a log entry with the returned fileId. When the call throws, uploadError holds the
     * message. When it returns an empty map, attError becomes that map's text ("{}"). A non-empty
     * result with no exception leaves attError null.
     */
    internal fun uploadFileLog(
        componentActivity: ComponentActivity,
        fileData: FileData,
        aiParams: JSONObject?,
        middleId: String,
        url: String,
        projectId: String,
        projectSnapshotId: String,
        attType: String
    ) {
        componentActivity.lifecycleScope.launch(Dispatchers.IO) {
            val postAiParams = AppRepository.aiParams(aiParams, url, middleId)
            var aiResult: Map<String, Any?>? = null
            var attId: String? = null
            var uploadError: String? = null
            try {
                aiResult = AppRepository.uploadFile(fileData.name, postAiParams, fileData.path)
                if (aiResult.isNotEmpty()) attId = aiResult["fileId"]?.toString()
            } catch (e: Exception) {
                uploadError = "文件上传失败："+e.message
            }
            // 解析aiResult
            val attError = if (aiResult.isNullOrEmpty()) uploadError ?: aiResult.toString() else uploadError

            // 保存到服务端
            val resObj = AppRepository.saveLog(
                attId, projectId, projectSnapshotId, middleId, attType, postAiParams.toString(), attError
            )

            // 处理结果（可根据需要更新状态或日志）
            if (resObj?.code == 200 || resObj?.code == 0) {

            } else {

            }
        }

    }

    /**
     * Flattens the keyed map into a JSON array and copies each key into its record as "filePath".
     */
    suspend fun uploadObs(
        aiParams: JSONObject?,
        componentActivity: ComponentActivity,
        filePaths: List<FileData>?,
        progressCallback: (suspend (progress: Long, total: Long) -> Unit)? = null,
        errorCallback: ((uri: String, error: Throwable) -> Unit)? = null,
    ): JSONArray? {
        return uploadObs(aiParams,componentActivity,filePaths,isVideoWithThumbnail = false, progressCallback, errorCallback)?.let {
            JSONArray().apply {
                it.forEach { (key, value) ->
                    value.put("filePath", key)
                    put(value)
                }
            }
        }
    }

    /**
     * Decodes a bitmap whose sides do not exceed maxSize. A maxSize of zero or less decodes the
     * full image.
     */
    private fun getBitmap(file: FileData, maxSize: Int = 1920): Bitmap? {
        if (maxSize <= 0) {
            val content = file.withContent<Any?>()
            if (content.isSuccess && content.value is String) content.setResult(BitmapFactory.decodeFile(content.value))
            if (content.isSuccess && content.value is Uri) content.setResult(ContextHolder.get().contentResolver.openInputStream(content.value)?.use { BitmapFactory.decodeStream(it) })
            return content.getOrNull() as Bitmap?
        }

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. Each pass
        // calls withContent again, so a Uri source is opened afresh.
        val boundsContent = file.withContent<Any?>()
        if (boundsContent.isSuccess && boundsContent.value is String) boundsContent.setResult(BitmapFactory.decodeFile(boundsContent.value, options))
        if (boundsContent.isSuccess && boundsContent.value is Uri) boundsContent.setResult(ContextHolder.get().contentResolver.openInputStream(boundsContent.value)?.use { BitmapFactory.decodeStream(it, null, options) })
        options.inJustDecodeBounds = false
        options.inSampleSize = 1
        // Doubles the sample size while both sides would still exceed maxSize after another
        // halving. For example, 8000x6000 with maxSize 1920 stops at 2, since 6000/4 = 1500, so
        // the decode is 4000x3000.
        while ((options.outWidth / (options.inSampleSize * 2)) > maxSize && (options.outHeight / (options.inSampleSize * 2)) > maxSize) options.inSampleSize *= 2
        val bitmapContent = file.withContent<Any?>()
        if (bitmapContent.isSuccess && bitmapContent.value is String) bitmapContent.setResult(BitmapFactory.decodeFile(bitmapContent.value, options))
        if (bitmapContent.isSuccess && bitmapContent.value is Uri) bitmapContent.setResult(ContextHolder.get().contentResolver.openInputStream(bitmapContent.value)?.use { BitmapFactory.decodeStream(it, null, options) })

        return (bitmapContent.getOrNull() as Bitmap?)?.run {
            if (width <= maxSize && height <= maxSize) return@run this
            // Scales by the smaller ratio, so the 4000x3000 example becomes 1920x1440, and the
            // unscaled bitmap is recycled.
            BitmapProcess.on(this).setScale(min(maxSize * 1f / width, maxSize * 1f / height)).process().also {
                recycle()
            }
        }
    }


    /**
     * Throws when the file is missing or when the upload returns an empty URL; the && throw works
     * as an if.
     */
    suspend fun uploadObsFile(fileData: FileData): String {
        if (!fileData.isFileExists()) throw Exception("$fileData 文件不存在")
        val url = uploadObsFileImpl(fileData)
        url.isEmpty() && throw Exception("$fileData 上传 OBS 后获取到的链接为空")
        return url
    }


    private suspend fun uploadObsFileImpl(file: FileData): String {
        return if (file.size > MAX_FILE_SIZE) HuaWeiOBSHelper.upload(file)
        else uploadObs(file)
    }

    /**
     * Launches one child coroutine per file inside a coroutineScope, so the call returns only
     * after every child has finished. progressCallback first reports 0 of total, then the success
     * count after each success. An exception from block goes to errorCallback with the file's key,
     * and the other files keep running. A repeated fileKey overwrites the earlier result.
     */
    internal suspend fun <R> uploadFiles(paths: List<FileData>, errorCallback: ((uri: String, error: Throwable) -> Unit)? = null, progressCallback: (suspend (progress: Long, total: Long) -> Unit)? = null, block: suspend (FileData) -> R): Map<String, R> {
        return coroutineScope {
            val results = mutableMapOf<String, R>()
            val jobs = mutableListOf<Job>()
            paths.run {
                val total = size
                progressCallback?.invoke(results.size.toLong(), total.toLong())
                forEach {
                    jobs.add(
                        launch {
                            try {
                                val key = it.fileKey
                                results[key] = block(it)
                                progressCallback?.invoke(results.size.toLong(), total.toLong())
                            } catch (e: Throwable) {
                                errorCallback?.invoke(it.fileKey, e)
                            }
                        }
                    )
                }
            }
            jobs.joinAll()
            results
        }
    }

    /**
     * Shows a message and returns null without running block when the media permissions are not
     * all granted.
     */
    private suspend fun <R> ComponentActivity.withPermission(block: suspend () -> R): R? {
        if (!requestAllMediaPermission()) {
            com.fenlenor.util.Utils.showMsg("读写权限获取失败")
            return null
        }
        return block()
    }

    /**
     * Converts a HEIC file to JPEG and updates the same FileData in place, replacing its path,
     * name, MIME type, size and generated name. Other files are returned unchanged.
     */
    internal fun heic2Jpg(fileData: FileData): FileData {
        val suffix = fileData.name.fileSuffix()
        return if (suffix.isHEIC()) {
            val file = Utils.convertHEICtoJPG(fileData)
            fileData.apply {
                // key is set from fileKey before the path and name are replaced.
                key = fileData.fileKey
                path = file.absolutePath
                name = file.name
                mimeType = MimeType.getMimeTypeFromExtension(file.extension)
                size = file.length()
                createName(file.extension)
            }
        } else fileData
    }

    /**
     * Returns the URLs of the files that uploaded successfully. A missing file fails its own job
     * through checkNotNull and is reported to errorCallback. A refused permission gives an empty
     * list.
     */
    suspend fun uploadGps(
        componentActivity: ComponentActivity,
        paths: List<FileData>,
        errorCallback: ((uri: String, error: Throwable) -> Unit)? = null,
        progressCallback: (suspend (progress: Long, total: Long) -> Unit)? = null,
    ): List<String> {
        return with(componentActivity) {
            withPermission {
                uploadFiles(paths, errorCallback, progressCallback) {
                    val data = if (it.isFileExists()) it else null
                    checkNotNull(data) { "文件:${it.fileKey}不存在" }
                    val fileData = heic2Jpg(data)
                    uploadGpsFile(fileData, fileData.name, fileData.name.fileSuffix())
                }.values.toList()
            }
        } ?: emptyList()
    }

    internal suspend fun uploadGpsFile(file: FileData, fileName: String, suffix: String): String {
        // Pictures are decoded at no more than 1920 px per side and encoded once at quality 80,
        // because a limit of -1 skips the quality search. A decoding exception falls back to the
        // raw bytes.
        val bytes = if (suffix in picType) {
            runCatching {
                val bitmap = getBitmap(file)
                // 压缩图片
                tryCompressImage(bitmap, -1, 80)
            }.onFailure { it.printStackTrace() }
                // 压缩失败，返回原始文件数据
                .getOrDefault(getFileBytes(file))
        } else {
            getFileBytes(file)
        }
        // A null bitmap gives an empty array without throwing, so it reaches this check instead of
        // the raw-bytes fallback.
        if (bytes.isEmpty()) throw Exception("获取 $fileName 文件内容失败")

        return uploadGPS(bytes, fileName)
    }

    /**
     * Sends the whole byte array as a single request body labelled multipart/form-data, together
     * with the file name.
     */
    private suspend fun uploadGPS(bytes: ByteArray, name: String): String {
        val mediaType = "multipart/form-data".toMediaType()
        val body = bytes.toRequestBody(mediaType)
        return AppRepository.uploadGPSSelfInstallPicture(name, body)
    }

}
