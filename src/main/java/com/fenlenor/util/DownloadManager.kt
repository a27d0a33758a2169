/*
 * Downloads files and images over HTTP, either directly or through a shared batch queue, and
 * records each outcome in a ResultInfo instead of throwing. downloadFileImpl picks a path from the
 * file suffix: images are decoded and optionally scaled and compressed, gifs and other files are
 * streamed to disk, and any error is stored as a throwable that getResult later turns into a
 * success or failure callback. Batch tasks wait in batchTask.idleTasks, and an atomic state
 * switches to DOWNLOADING while one pass, holding the mutex, drains the queue. Failed tasks are
 * re-queued up to three times, and reCallDownload starts further passes until nothing is queued,
 * then marks the batch FINISHED.
 */
package com.fenlenor.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.fenlenor.extensions.createFileName
import com.fenlenor.extensions.fileName
import com.fenlenor.extensions.fileSuffix
import com.fenlenor.extensions.isFileExists
import com.fenlenor.http.OKHttpHelper
import com.fenlenor.image.isOpaque
import com.fenlenor.image.save
import com.fenlenor.image.scale
import com.fenlenor.log.Logger
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Response

/**
 * A singleton, so the batch state in batchTask is shared by every caller in the process.
 */
object DownloadManager {
    /**
     * Held by runDownloadBatchTask for a whole pass, so at most one pass drains the queue at a
     * time.
     */
    private val mutex = Mutex()
    /**
     * Matched exactly and case-sensitively by isImageBySuffix, so a suffix such as "JPG" or "webp"
     * goes down the plain file path.
     */
    private val pictureSuffixes = listOf("bmp", "gif", "png", "jpg", "jpeg")

    //文件类图片后缀
    internal val filePictureSuffixes = listOf("gif")

    /**
     * The default minimum wait in setDelay, used when a single non-image download finishes.
     */
    private const val DEF_DELAY_TIME: Long = 500

    /**
     * Tasks wait in idleTasks, move to downloadingTasks keyed by URL while running, and state
     * tells downloadFileBatchImpl whether a pass is already active; two tasks with the same URL
     * share one downloadingTasks entry.
     */
    internal data class BatchTask(
        val idleTasks: ConcurrentLinkedQueue<TaskInfo> = ConcurrentLinkedQueue(),
        val downloadingTasks: ConcurrentHashMap<String, TaskInfo> = ConcurrentHashMap(),
        var state: AtomicReference<State> = AtomicReference(State.IDLE),
        val jobs: MutableList<Job> = mutableListOf()
    ) {
        /**
         * Jobs are only removed from the list, not cancelled, so a pass that is already running
         * keeps going.
         */
        fun release() {
            jobs.clear()
            downloadingTasks.clear()
            idleTasks.clear()
            state.set(State.IDLE)
        }
    }

    internal val batchTask by lazy { BatchTask() }

    fun release() {
        batchTask.release()
    }

    /**
     * The generated file name carries the URL's suffix, or jpg when the URL has none, and that
     * name's suffix later decides whether the task takes the image path.
     */
    fun downloadFileBatch(url: String) {
        var suffix = url.fileSuffix()
        if (suffix.isEmpty()) {
            suffix = "jpg"
        }
        val task = TaskInfo(
            url = url,
            file = CacheFileUtils.getDownloadFile(createFileName(suffix)),
            imageCompressInfo = ImageCompressInfo()
        )
        downloadFileBatch(task)
    }

    /**
     * Enqueues first, then moves a FINISHED or ERROR batch back to IDLE so downloadFileBatchImpl
     * starts a new pass; while a pass is DOWNLOADING, the task is left for that pass's loop or for
     * reCallDownload.
     */
    fun downloadFileBatch(task: TaskInfo) {
        batchTask.idleTasks.add(task)
        batchTask.state.compareAndSet(State.FINISHED, State.IDLE)
        batchTask.state.compareAndSet(State.ERROR, State.IDLE)
        downloadFileBatchImpl()
    }

    /**
     * 下载单个文件
     *
     * @param url          文件地址
     * @param fileName     文件保存名
     * @param progress     下载进度回调
     */
    suspend fun downloadFile(
        url: String, fileName: String = "", progress: (suspend (progress: Long, total: Long) -> Unit)? = null
    ) = downloadFileImpl(url, false, fileName, progress)

    /**
     * Progress is reported as the count of completed downloads over the list size. A single
     * download's failure is kept in its ResultInfo, so the Result is a failure only when something
     * in this block throws.
     */
    suspend fun downloadFileBatch(
        urls: List<String>,
        progress: (suspend (progress: Long, total: Long) -> Unit)? = null
    ): Result<Unit> = coroutineScope {
        runCatching {
            val count = AtomicInteger(0) //已经下载的数量
            //如果为空，则直接返回
            if (urls.isEmpty())
                // An empty list still succeeds, so onSuccess reports progress(0, 0).
                return@runCatching
            val childJobList = mutableListOf<Job>()
            urls.indices.forEach {
                // getChildJob returns only after its download has finished, because coroutineScope
                // waits for the async child, so the URLs are fetched in list order.
                childJobList.add(getChildJob(urls[it], count, it) {
                    progress?.invoke(count.get().toLong(), urls.size.toLong())
                })
            }
            childJobList.joinAll()
        }.onFailure {
            it.printStackTrace()
        }.onSuccess {
            // Sends a final total-over-total report, for example (5, 5) for five URLs, even when
            // some of them recorded an error.
            progress?.invoke(urls.size.toLong(), urls.size.toLong())
        }
    }


    /**
     * count is incremented before callback runs, so the caller's progress sees the new total;
     * index is used only to label the log message.
     */
    suspend fun getChildJob(
        url: String,
        count: AtomicInteger,
        index: Int,
        callback: suspend (info: ResultInfo) -> Unit
    ): Job = coroutineScope {
        async {
            getResult(
                downloadFileImpl(
                    url = url,
                    isBatch = true
                )
            ) { resultInfo: ResultInfo, isSuccess: Boolean, message: String ->
                count.getAndIncrement()
                Logger.e(if (isSuccess) getMessage("下载完成", resultInfo.isImage, index) else message)
                callback(resultInfo)
            }
        }
    }

    /**
     * When index is 0 or more, the message gets 图片 or 文件 and the 1-based index in front: index 0
     * for an image with 下载完成 gives 图片1下载完成, while the default -1 returns msg unchanged.
     */
    internal fun getMessage(msg: String, isImage: Boolean, index: Int = -1): String {
        return if (index > -1) {
            "${if (isImage) "图片" else "文件"}${index + 1}$msg"
        } else {
            msg
        }
    }

    private suspend fun downloadFileImpl(
        url: String,
        isBatch: Boolean,
        fileName: String = "",
        progress: (suspend (progress: Long, total: Long) -> Unit)? = null
    ): ResultInfo {
        val resultInfo = ResultInfo(isBatch = isBatch)
        // An explicit fileName wins over the URL's name, and a name without a suffix gets the
        // URL's suffix: fileName "report" with a URL ending in a.pdf becomes report.pdf.
        resultInfo.fileName = fileName.takeIf { it.isNotEmpty() } ?: url.fileName()
        resultInfo.suffix = resultInfo.fileName.fileSuffix()
        if (resultInfo.suffix.isEmpty()) {
            resultInfo.suffix = url.fileSuffix()
            resultInfo.fileName = "${resultInfo.fileName}.${resultInfo.suffix}"
        }
        resultInfo.isImage = isImageBySuffix(resultInfo.suffix)
        if (resultInfo.isImage) {
            resultInfo.isGif = filePictureSuffixes.indexOf(resultInfo.suffix) > -1
            // Every call on this path passes a fresh ImageCompressInfo with its default values.
            val compressInfo = ImageCompressInfo()
            downloadImage(resultInfo, url, compressInfo, progress)
        } else {
            // Plain-file progress is throttled to at most one report per 50 ms.
            downloadFileImpl(resultInfo, url, 50, progress)
        }
        return resultInfo
    }


    /**
     * 获取下载结果
     */
    suspend fun getResult(
        info: ResultInfo,
        callback: suspend (resultInfo: ResultInfo, isSuccess: Boolean, message: String) -> Unit
    ): ResultInfo {
        // With no throwable and an existing file, the callback reports success; a throwable
        // reports failure with its message. With no throwable and no file, the callback is not
        // called at all, which in a batch leaves the task in downloadingTasks.
        info.throwable.let {
            if (it == null) {
                if (info.file.isFileExists()) {
                    callback(info, true, "下载成功")
                }
            } else {
                callback(info, false, it.message ?: "下载失败")
            }
        }
        return info
    }

    private fun downloadFileBatchImpl() {
        // Setting DOWNLOADING before the launch makes later calls take the early return while this
        // pass runs.
        if (batchTask.state.get() == State.DOWNLOADING)
            return
        batchTask.state.set(State.DOWNLOADING)
        // Runs on the app-wide scope and the IO dispatcher, so the pass outlives the caller.
        Utils.appScope.launch(Dispatchers.IO) {
            runDownloadBatchTask()
        }
    }

    internal suspend fun runDownloadBatchTask() {
        // A launched pass does nothing if release has reset the state to IDLE before it started.
        if (batchTask.state.get() != State.DOWNLOADING) {
            return
        }
        mutex.withLock {
            // The list only ever holds the jobs of the current pass.
            batchTask.jobs.clear()
            // Retries that onFailure re-queues during this loop are picked up too, since the queue
            // is checked again after every download.
            while (batchTask.idleTasks.isNotEmpty()) {
                // ?.let skips a null from poll when the queue was emptied, for example by release,
                // between the check and the poll.
                val task = batchTask.idleTasks.poll()
                task?.let {
                    task.state = State.DOWNLOADING
                    batchTask.downloadingTasks[task.url] = task
                    // download suspends until the task's coroutine completes, so tasks in a pass
                    // run one after another and taskJob has already finished when it is stored.
                    val taskJob = download(task) { resultInfo: ResultInfo, message: String ->
                        Logger.e(if (resultInfo.throwable == null) "转换成功(${task.url})" else "转换失败(${task.url})message=$message")
                    }
                    batchTask.jobs.add(taskJob)
                    task.task = taskJob
                }
            }
            // Waits on every job of this pass before reCallDownload decides whether another pass
            // is needed.
            batchTask.jobs.joinAll()
            reCallDownload()
        }
    }


    private suspend fun download(
        task: TaskInfo,
        callback: suspend (resultInfo: ResultInfo, message: String) -> Unit
    ): Job = coroutineScope {
        // The coroutine is named after the URL. Only the task file's name is passed, and its
        // suffix picks the image or file path.
        launch(CoroutineName(task.url)) {
            getResult(downloadFileImpl(task.url, true, task.file.name)) { resultInfo: ResultInfo, isSuccess: Boolean, message: String ->
                if (isSuccess) {
                    onSuccess(task)
                } else {
                    onFailure(task)
                }
                callback(resultInfo, message)
            }
        }
    }

    /**
     * 重新下载
     */
    private suspend fun reCallDownload() {
        // Tasks still waiting, such as failures re-queued by onFailure, start another pass while
        // the state stays DOWNLOADING.
        if (batchTask.idleTasks.isNotEmpty()) {
            // Started on its own, since this runs under the mutex that the next pass takes.
            Utils.appScope.launch(Dispatchers.IO) {
                runDownloadBatchTask()
            }
            return
        }
        // Setting FINISHED first lets downloadFileBatch's compareAndSet to IDLE succeed for any
        // task that arrives after this point.
        batchTask.state.set(State.FINISHED)
        // A task added while this loop was ending starts a new loop.
        if (batchTask.idleTasks.isNotEmpty() && batchTask.state.compareAndSet(State.FINISHED, State.DOWNLOADING)) {
            Utils.appScope.launch(Dispatchers.IO) {
                runDownloadBatchTask()
            }
        }
    }

    //下载成功
    private fun onSuccess(task: TaskInfo) {
        onFinally(task)
    }

    //下载失败
    private fun onFailure(task: TaskInfo) {
        // A failed task is re-queued while errorCount is below 3, so it is tried at most four
        // times: errorCount goes from 0 to 3 over three retries, and the fourth failure is
        // dropped.
        if (task.errorCount < 3) {
            ++task.errorCount
            // Re-queueing before onFinally keeps idleTasks non-empty, so onFinally does not mark
            // the batch FINISHED.
            batchTask.idleTasks.add(task)
        }
        onFinally(task)
    }

    private fun onFinally(task: TaskInfo) {
        batchTask.downloadingTasks.remove(task.url)
        // Marks FINISHED only when nothing is queued or running; reCallDownload also sets it at
        // the end of a pass.
        if (batchTask.idleTasks.isEmpty() && batchTask.downloadingTasks.isEmpty()) {
            batchTask.state.set(State.FINISHED)
        }
    }

    /**
     * 是否为图片
     *
     * @param suffix 文件后缀
     * @return 是否为图片后缀
     */
    internal fun isImageBySuffix(suffix: String): Boolean {
        return pictureSuffixes.indexOf(suffix) > -1
    }

    /**
     * 下载或压缩图片
     *
     * @param info         下载结果
     * @param url          图片地址
     * @param compressInfo 压缩参数
     * @param progress     下载进度回调
     */
    internal suspend fun downloadImage(
        info: ResultInfo, url: String,
        compressInfo: ImageCompressInfo,
        progress: (suspend (progress: Long, total: Long) -> Unit)? = null
    ): ResultInfo {
        // Gifs bypass BitmapFactory and are saved byte for byte; downloadFileImpl catches its own
        // errors, so a failure shows up in info.throwable.
        if (info.isGif) {
            try {
                downloadFileImpl(info, url, 50, progress)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return info
        }
        try {
            getResponse(url).let { response ->
                if (!response.isSuccessful) {
                    response.close()
                    saveError(info, "图片下载失败")
                    return info
                }
                response.body?.apply {
                    byteStream()?.use { input ->
                        saveBitmap(info, input, compressInfo, progress)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            saveError(info, "图片下载失败")
        }
        return info
    }

    /**
     * Sets read and write timeouts of 60 and 50 minutes on the request before suspending on await.
     */
    private suspend fun getResponse(url: String): Response =
        OKHttpHelper.get(url)
            .readTimeout(60, TimeUnit.MINUTES)
            .writeTimeout(50, TimeUnit.MINUTES)
            .await()

    private suspend fun saveBitmap(
        info: ResultInfo,
        input: InputStream,
        compressInfo: ImageCompressInfo,
        progress: (suspend (progress: Long, total: Long) -> Unit)?
    ) {
        // A stream that BitmapFactory cannot decode ends here with no file, no recorded error and
        // no final progress report.
        val src = BitmapFactory.decodeStream(input) ?: return
        val output = info.saveFile
        // Image progress has only two steps, (0, 1) after decoding and (1, 1) at the end, not byte
        // counts.
        progress?.invoke(0, 1)
        val start = System.currentTimeMillis()
        var dest: Bitmap = src
        // Opaque bitmaps default to JPEG and others to PNG; this format is used only on the
        // uncompressed path, because compressBySize chooses its own by the same opacity rule.
        val format = compressInfo.format ?: getCompressFormat(src)
        if (compressInfo.isCompress) {
            // 压缩失败时沿用原图
            dest = runCatching {
                // Scales to fit maxW by maxH, then lowers quality toward maxSize and writes
                // output; info.file is set only if both steps finish without throwing.
                compressBySize(
                    compressByScale(src, compressInfo.maxW, compressInfo.maxH),
                    output, compressInfo.maxSize
                )
            }.onSuccess {
                info.file = output
            }.getOrDefault(src)
        } else {
            // info.file is set only when save reports success.
            if (src.save(output, format, compressInfo.quality)) {
                info.file = output
            }
        }
        setDelay(info, start, 100)
        Utils.recycle(dest)
        progress?.invoke(1, 1)
    }

    private fun getCompressFormat(src: Bitmap) = if (src.isOpaque()) {
        Bitmap.CompressFormat.JPEG
    } else {
        Bitmap.CompressFormat.PNG
    }

    private suspend fun setDelay(info: ResultInfo, start: Long, delay: Long = DEF_DELAY_TIME) {
        // Only non-batch downloads wait, and when the work took less than delay the full delay is
        // added, not the remainder: 30 ms of work with delay 100 gives about 130 ms.
        if (!info.isBatch && (System.currentTimeMillis() - start) < delay)
            delay(delay)
    }

    /**
     * 按比例压缩大小
     *
     * @param bitmap    bitmap
     * @param maxWidth  压缩后的宽
     * @param maxHeight 压缩的高
     */
    private fun compressByScale(
        bitmap: Bitmap,
        maxWidth: Int = 400, maxHeight: Int = 800
    ): Bitmap {
        // A bitmap already inside both limits is returned as it is, with no copy.
        if (bitmap.width <= maxWidth && bitmap.height <= maxHeight) {
            return bitmap
        }
        val aspect = (bitmap.width.toFloat()) / bitmap.height
        // This keeps the aspect ratio. For 1000x500 with a 400x800 limit, it scales to 400x200.
        // For 300x1600, it scales to 150x800, and for 500x4000 to 100x800.
        val fitWidth = bitmap.width > maxWidth && maxWidth / aspect <= maxHeight
        val newWidth = if (fitWidth) maxWidth.toFloat() else maxHeight * aspect
        val newHeight = if (fitWidth) maxWidth / aspect else maxHeight.toFloat()
        // The scale factors are target size over current size, and a null from scale falls back to
        // the unscaled bitmap.
        return bitmap.scale(
            newWidth / bitmap.width, newHeight / bitmap.height,
            true
        ) ?: bitmap
    }


    private fun compressBySize(
        bitmap: Bitmap,
        file: File,
        maxSize: Int = 80 * 1024
    ): Bitmap {
        // Quality drops by 5 per encode until the bytes fit maxSize: 100, 95, down to 5, after
        // which quality becomes 0, is raised to 1 and stops the loop, so there are at most 20
        // encodes; PNG ignores quality, so every PNG encode gives the same size.
        var quality = 100
        val bytes = ByteArrayOutputStream().use { baos ->
            var bytes = byteArrayOf()
            do {
                bitmap.compress(getCompressFormat(bitmap), quality, baos)
                bytes = baos.toByteArray()
                quality -= 5
                quality = quality.coerceAtLeast(1)
                // Clearing the buffer means each encode measures only its own bytes.
                baos.reset()
            } while (bytes.size > maxSize && quality > 1)
            bytes
        }
        // The file gets the last encoding even if it is still over maxSize.
        FileOutputStream(file).use { fos ->
            fos.write(bytes)
            fos.flush()
        }
        val options = BitmapFactory.Options()
        // inSampleSize shrinks only the returned bitmap, not the written file: 320 KiB against 80
        // KiB gives round(sqrt(4)) = 2, which halves width and height.
        if (bytes.size > maxSize) {
            options.inSampleSize = Math.round(sqrt((bytes.size.toDouble() / maxSize))).toInt()
        }
        // The input bitmap is recycled here, so callers use the returned bitmap instead.
        Utils.recycle(bitmap)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }


    /**
     * The body is streamed to info.saveFile in 8 KiB chunks, with progress reported at most once
     * per interval ms.
     */
    internal suspend fun downloadFileImpl(
        info: ResultInfo,
        url: String,
        interval: Long = 50,
        progress: (suspend (progress: Long, total: Long) -> Unit)? = null
    ): ResultInfo {
        try {
            getResponse(url).let { response ->
                if (!response.isSuccessful) {
                    response.close()
                    Logger.e("请求失败:$info")
                    saveError(info, "下载失败")
                    return info
                }
                response.body?.apply {
                    val file = info.saveFile
                    // contentLength is -1 when the server sends no length; then current never
                    // equals total, and the final report below is skipped.
                    val total = contentLength()
                    // Sizes are logged in KiB by integer division.
                    Logger.e("start-下载${info.fileName}:${total / 1024}")
                    byteStream().use { input ->
                        val buffer = ByteArray(8 * 1024)
                        var size: Int
                        var current: Long = 0
                        val start = System.currentTimeMillis()
                        var currentTime = start
                        var isLastProgress = false
                        BufferedOutputStream(FileOutputStream(file), buffer.size).use { output ->
                            progress?.invoke(current, total)
                            size = input.read(buffer)
                            while (size != -1) {
                                output.write(buffer, 0, size)
                                current += size.toLong()
                                val time = System.currentTimeMillis()
                                // With interval 50, chunks that arrive within 50 ms of the last
                                // report are written without a new one.
                                if ((time - currentTime) >= interval) {
                                    currentTime = time
                                    // Records whether the last throttled report already reached
                                    // total, so the check after the loop does not repeat it.
                                    isLastProgress = current == total
                                    progress?.invoke(current, total)
                                }
                                size = input.read(buffer)
                            }
                        }
                        Logger.e("end-下载${info.fileName}:${total / 1024}")
                        // Runs before the final report, so a single download's last progress can
                        // arrive up to DEF_DELAY_TIME later.
                        setDelay(info, start)
                        if (!isLastProgress && current == total) {
                            progress?.invoke(current, total)
                        }
                    }
                    // Set only after the stream is fully written and closed; an exception jumps to
                    // the catch and leaves info.file unchanged.
                    info.file = file
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            saveError(info, "下载失败")
        }
        return info
    }

    private fun saveError(info: ResultInfo, msg: String) {
        // The error is stored as a NullPointerException that carries msg, and getResult passes
        // that message to its callback.
        info.throwable = NullPointerException(msg)
    }
}
