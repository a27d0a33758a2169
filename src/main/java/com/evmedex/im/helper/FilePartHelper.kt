/*
 * Runs resumable multipart uploads of FileData objects to OBS, with all state kept in one shared
 * singleton. A list upload goes from startTask to startTaskImpl, which starts one coroutine per
 * file. Each file either resumes the FilePartTaskInfo stored in uploadTaskMap under its fileKey,
 * or goes through FileData.startTask to create one. initUploadPartInfo gets an upload id, sizes
 * the parts and lists only the parts missing from successUploadPartInfo, so a paused or failed
 * file sends just what is left. pause, cancel, cancelTask, reStartTask and continueTask act on the
 * shared scope in task, the per-file scopes in tasks and the stored callbacks, while completion
 * handlers remove finished files from both maps under the object's lock.
 */
package com.evmedex.im.helper

import com.fenlenor.log.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 每个分片 1Mb
 */
private const val PART_SIZE: Long = 1024 * 1024

/**
 * Because this is an object, every caller shares the maps, the scope in task and the callbacks
 * below.
 */
object FilePartHelper {
    private const val STATE_IDLE = 0
    private const val STATE_RUNNING = 1
    private const val STATE_PAUSE = -1
    private const val STATE_STOP = -2
    /**
     * The state only matters to startTask, which treats STATE_PAUSE as a resume. startTaskImpl
     * sets STATE_RUNNING, pause sets STATE_PAUSE, cancelTask sets it once no file remains, and
     * cancel sets STATE_STOP.
     */
    internal var runningState: AtomicInteger =
        AtomicInteger(STATE_IDLE) //0:空闲，-1：暂停，1：运行中，-2：中止

    /**
     * Holds the scope of the current withContext block in startTaskImpl or reStartTask().
     * Cancelling it cancels every per-file coroutine started inside that block.
     */
    internal var task: CoroutineScope? = null

    internal var callback: ((position: Int, total: Int, msg: String) -> Unit)? = null
    internal var partCallback: ((file: String, partPosition: Int, partTotal: Int) -> Unit)? = null
    /**
     * Holds the list passed to the last list startTask, which reStartTask() walks again.
     */
    internal var fileDatas: MutableList<FileData>? = null
    /**
     * Maps fileKey to the scope running that file's parts. A scope is registered when its upload
     * starts and removed on success or cancelTask, so the map's size counts files still
     * registered.
     */
    private val tasks: MutableMap<String, CoroutineScope> = ConcurrentHashMap()
    /**
     * Maps the completion value to the object name for the current list run. startTaskImpl returns
     * a copy of it.
     */
    internal val resultUrl = ConcurrentHashMap<String, String>()
    /**
     * Holds upload progress per fileKey. An entry lives from initUploadPartInfo until its file
     * succeeds, is cancelled or cancel clears the map, and it is what makes resuming possible.
     */
    internal val uploadTaskMap = ConcurrentHashMap<String, FilePartTaskInfo>()

    /**
     * Books a finished upload or part, one at a time.
     */
    private inline fun <R> success(block: () -> R): R = synchronized(this) { block() }

    /**
     * Stops and clears everything, then drops the list and both callbacks. Since tasks is then
     * empty and the state is STATE_STOP, the next list startTask starts fresh.
     */
    fun release() {
        cancel()
        fileDatas?.clear()
        callback = null
        partCallback = null
    }

    internal fun cancel() {
        runningState.set(STATE_STOP)
        task?.cancel()
        tasks.clear()
        resultUrl.clear()
        uploadTaskMap.clear()
    }

    /**
     * Unlike cancel, this keeps uploadTaskMap and tasks, so continueTask or a later startTask can
     * pick up the saved part lists.
     */
    fun pause() {
        runningState.set(STATE_PAUSE)
        task?.cancel()
    }

    fun cancelTask(key: String) {
        var taskScope = tasks[key]
        taskScope?.cancel()
        tasks.remove(key)
        uploadTaskMap.remove(key)
        // Once no file remains, the run counts as paused, so the next list startTask resumes
        // instead of clearing uploadTaskMap.
        if (tasks.isEmpty()) {
            runningState.set(STATE_PAUSE)
        }
    }

    fun isTaskRunning(key: String? = null): Boolean {
        // Without a key this is true if any file is registered. In both cases the shared scope
        // must still be active.
        return (if (!key.isNullOrEmpty()) tasks.containsKey(key) else tasks.isNotEmpty()) && task != null && task!!.isActive
    }

    /**
     * 重新启动任务
     */
    suspend fun reStartTask(key: String) {
        // With a live run, the file is restarted inside it. Otherwise a new single-file run is
        // started with the last stored callbacks.
        if (task != null && task!!.isActive) {
            task!!.launch(Dispatchers.IO) {
                tasks[key]?.cancel()
                tasks.remove(key)
                var taskInfo = uploadTaskMap[key]
                if (taskInfo != null) {
                    var startTaskCallback: (suspend (Boolean, String) -> Unit) =
                        { isSuccess: Boolean, _: String ->
                            if (isSuccess) {
                                withContext(Dispatchers.IO) {
                                    success {
                                        uploadTaskMap.remove(key)
                                        tasks.remove(key)
                                    }
                                }
                            }
                        }
                    var startTaskPartCallback: (suspend (position: Int, total: Int) -> Unit) =
                        { _, _ -> }
                    // Setting isError makes initUploadPartInfo reset isUpload and isReady and
                    // rebuild the part list while keeping the existing upload id. Only parts
                    // missing from successUploadPartInfo are sent again.
                    taskInfo.isError.set(true)
                    initUploadPartInfo(taskInfo).uploadFilePart(
                        callback = startTaskCallback,
                        partCallback = startTaskPartCallback
                    )
                }
            }
        } else {
            var taskInfo = uploadTaskMap[key]
            if (taskInfo != null) {
                withContext(Dispatchers.IO) {
                    taskInfo.isError.set(true)
                    // startTaskImpl finds this info by fileKey, and because isError is set, it
                    // takes the same rebuild path.
                    startTaskImpl(mutableListOf(taskInfo.fileData), callback, partCallback)
                }
            }
        }
    }

    /**
     * 重新启动任务
     */
    suspend fun reStartTask() {
        withContext(Dispatchers.IO) {
            // This only runs when fewer files are registered in tasks than fileDatas holds;
            // otherwise the call does nothing.
            if (tasks.size < fileDatas!!.size) {
                withContext(Dispatchers.IO) {
                    tasks.clear()
                    resultUrl.clear()
                    callback?.invoke(0, fileDatas!!.size, "失败")
                    // This block becomes the shared scope, so pause and cancel reach its
                    // coroutines. withContext returns only after all async children finish, so the
                    // trailing delay just adds a wait.
                    task = this
                    var startTaskCallback: (suspend (Boolean, String) -> Unit) =
                        { isSuccess: Boolean, objName: String ->
                            if (isSuccess) {
                                withContext(Dispatchers.IO) {
                                    success {
                                        uploadTaskMap.remove(objName)
                                        tasks.remove(objName)
                                    }
                                }
                            }
                        }
                    var startTaskPartCallback: (suspend (position: Int, total: Int) -> Unit) =
                        { _, _ -> }

                    fileDatas!!.forEachIndexed { index, data ->
                        async {
                            // The file's start is reported as its position out of the list size
                            // before its upload begins.
                            callback?.invoke(index + 1, fileDatas!!.size, "成功")
                            var taskInfo = uploadTaskMap[data.fileKey]
                            if (taskInfo != null) {
                                taskInfo.isError.set(true)
                                initUploadPartInfo(taskInfo).uploadFilePart(
                                    callback = startTaskCallback,
                                    partCallback = startTaskPartCallback
                                )
                            } else {
                                // With no saved progress, the file is uploaded from scratch and
                                // its result goes into resultUrl.
                                data.startTask(fileDatas!!.size, resultUrl, callback, partCallback)
                            }
                        }
                    }
                    delay(1000)
                }
            }
        }
    }

    /**
     * 继续任务
     */
    suspend fun continueTask() {
        withContext(Dispatchers.IO) {
            // Every stored info is resumed as it stands, without initUploadPartInfo. An info whose
            // isReady is false is skipped by uploadFilePart, which returns an empty string.
            uploadTaskMap.forEach {
                var startTaskCallback: (suspend (Boolean, String) -> Unit) =
                    { isSuccess: Boolean, objName: String ->
                        if (isSuccess) {
                            withContext(Dispatchers.IO) {
                                success {
                                    uploadTaskMap.remove(objName)
                                    tasks.remove(objName)
                                }
                            }
                        }
                    }
                var startTaskPartCallback: (suspend (position: Int, total: Int) -> Unit) =
                    { _, _ -> }
                async {
                    uploadTaskMap[it.key]!!.uploadFilePart(
                        callback = startTaskCallback,
                        partCallback = startTaskPartCallback
                    )
                }
            }
            delay(1000)
        }
    }


    /**
     * @receiver 需要上传的文件列表
     * @param callback : (position: Int, total: Int, msg: String) -> Unit
     * @param partCallback : (file: String, partPosition: Int, partTotal: Int) -> Unit
     */
    suspend fun MutableList<FileData>.startTask(
        callback: ((position: Int, total: Int, msg: String) -> Unit)?,
        partCallback: ((file: String, partPosition: Int, partTotal: Int) -> Unit)?
    ): Map<String, String> {
        HuaWeiOBSHelper.initOBS()
        fileDatas = this
        var result = emptyMap<String, String>()
        //全新的一个任务
        if (tasks.isEmpty() && runningState.get() != STATE_PAUSE) {
            uploadTaskMap.clear()
            result = startTaskImpl(this, callback, partCallback)
            // release empties resultUrl and uploadTaskMap after startTaskImpl has already returned
            // its copy of the results.
            release()
        } else {
            //继续暂停以后的任务
            if (task != null && task!!.isActive) {
                // The old run's scope is cancelled and given 500 ms before the new run takes over
                // task.
                task!!.cancel()
            }
            kotlinx.coroutines.delay(500)
            result = startTaskImpl(this, callback, partCallback)
            release()
        }
        return result
    }

    private suspend fun startTaskImpl(
        files: MutableList<FileData>,
        callback: ((position: Int, total: Int, msg: String) -> Unit)?,
        partCallback: ((file: String, partPosition: Int, partTotal: Int) -> Unit)?
    ): Map<String, String> {
        this@FilePartHelper.callback = callback
        this@FilePartHelper.partCallback = partCallback
        runningState.set(STATE_RUNNING)
        return withContext(Dispatchers.IO) {
            task = this
            resultUrl.clear()
            // Position 0 with "失败" is sent first as the initial progress. Each file then reports
            // its start as index + 1 and, through FileData.startTask, its completion.
            callback?.invoke(0, files.size, "失败")
            var startTaskCallback: (suspend (Boolean, String) -> Unit) =
                { isSuccess: Boolean, objName: String ->
                    if (isSuccess) {
                        withContext(Dispatchers.IO) {
                            success {
                                uploadTaskMap.remove(objName)
                                tasks.remove(objName)
                            }
                        }
                    }
                }
            var startTaskPartCallback: (suspend (position: Int, total: Int) -> Unit) =
                { _, _ -> }


            // One coroutine runs per file, and awaitAll waits for all of them, rethrowing the
            // first failure. A file with a blank fileKey is only reported as failed.
            files.mapIndexed { index, data ->
                async {
                    if (data.fileKey.isNotBlank()) {
                        callback?.invoke(index + 1, files.size, "成功")
                        var taskInfo = uploadTaskMap[data.fileKey]
                        if (taskInfo != null) {
                            // A stored info is reused. With isError unset, initUploadPartInfo only
                            // fetches a new id if the info is not ready.
                            initUploadPartInfo(taskInfo).uploadFilePart(
                                callback = startTaskCallback,
                                partCallback = startTaskPartCallback
                            )
                        } else {
                            data.startTask(files.size, resultUrl, callback, partCallback)
                        }
                    } else {
                        callback?.invoke(index + 1, files.size, "失败")
                    }
                }
            }.awaitAll()
            // A copy is returned because release empties resultUrl afterwards.
            resultUrl.toMap()
        }
    }

    suspend fun FileData.startTask(
        isRelease: Boolean = false,
        partCallback: ((file: String, partPosition: Int, partTotal: Int) -> Unit)?,
        partError: ((file: String, partPosition: Int, error: Throwable) -> Unit)? = null,
        error: ((error: Throwable) -> Unit)? = null
    ): String {
        val result =
            startTask(1, null, null, partCallback, partError, error)
        // Only a non-empty result triggers release.
        if (isRelease && result.isNotEmpty()) {
            release()
        }
        return result
    }

    /**
     *  需要注意是否操作资源，多个协程并发同一个fileData
     */
    suspend fun FileData.startTask(
        size: Int,
        resultUrl: ConcurrentHashMap<String, String>? = null,
        callback: ((position: Int, total: Int, msg: String) -> Unit)?,
        partCallback: ((file: String, partPosition: Int, partTotal: Int) -> Unit)?,
        partError: ((file: String, partPosition: Int, error: Throwable) -> Unit)? = null,
        error: ((error: Throwable) -> Unit)? = null
    ): String {
        var result: Result<String>
        val taskName = fileKey
        // Any exception from OBS setup, part preparation or the upload is caught here instead of
        // reaching the list coroutine.
        result = runCatching {
            HuaWeiOBSHelper.initOBS()
            // Gets the stored info for fileKey or creates one, prepares its part list and stores
            // it in uploadTaskMap.
            var uploadPartInfo: FilePartTaskInfo = initUploadPartInfo(this@startTask)
            Logger.e(uploadPartInfo)
            var startTaskCallback: (suspend (Boolean, String) -> Unit) =
                { isSuccess: Boolean, url: String ->
                    if (isSuccess) {
                        withContext(Dispatchers.IO) {
                            success {
                                // The merge answers with the object's URL. Results are keyed by
                                // object name, while the task maps are cleaned by fileKey.
                                resultUrl?.put(objectName, url)
                                uploadTaskMap.remove(taskName)
                                tasks.remove(taskName)
                            }
                        }
                    }
                }
            var startTaskPartCallback: (suspend (position: Int, total: Int) -> Unit) =
                { position: Int, total: Int ->
                    withContext(Dispatchers.IO) {
                        // Part progress is reported under the same lock as completion, so the two
                        // never run at once.
                        success {
                            partCallback?.invoke(taskName, position, total)
                        }
                    }
                }
            uploadPartInfo.uploadFilePart(
                partError,
                startTaskCallback,
                startTaskPartCallback
            )
        }
        result.onFailure {
            it.printStackTrace()
            // Marking the stored info makes the next initUploadPartInfo rebuild its part list.
            uploadTaskMap[taskName]?.isError?.set(true)
            error?.invoke(it)
        }
        result.onSuccess {
            // The position is the number of finished files, or 1 for a single file with no result
            // map. An empty result means the file was not uploaded (skipped, or its merge failed).
            callback?.invoke(resultUrl?.size ?: 1, size, if (it.isNotEmpty()) "成功" else "失败")
        }
        return if (result.isFailure) ""
        else result.getOrNull() ?: ""
    }

    private suspend fun initUploadPartInfo(fileData: FileData): FilePartTaskInfo {
        val taskInfo: FilePartTaskInfo? = uploadTaskMap[fileData.fileKey]
        var uploadPartInfo: FilePartTaskInfo = taskInfo ?: FilePartTaskInfo(fileData)

        uploadPartInfo = initUploadPartInfo(uploadPartInfo)
        uploadTaskMap[fileData.fileKey] = uploadPartInfo
        return uploadPartInfo
    }

    private suspend fun FilePartTaskInfo.uploadFilePart(
        partError: ((file: String, partPosition: Int, error: Throwable) -> Unit)? = null,
        callback: suspend (Boolean, String) -> Unit,
        partCallback: suspend (position: Int, total: Int) -> Unit
    ): String {
        // isReady is set by initUploadPartInfo, so an info that was never prepared uploads
        // nothing.
        if (isReady.get()) {
            // Only one caller at a time may run the upload for this info. Any other caller gets an
            // empty string.
            // isUpload is freed however the run ends, so a paused or cancelled upload can resume.
            if (isUpload.compareAndSet(false, true)) {
                // The init lambda registers the running scope in tasks under fileKey, which is
                // what cancelTask and isTaskRunning look up.
                return try { withContext(Dispatchers.IO) { uploadFilePartTask(
                    { tasks[fileData.fileKey] = this },
                    this@uploadFilePart,
                    callback,
                    partError = partError,
                    partInfoCallback = null,
                    partCallback = partCallback
                ) } } finally { isUpload.set(false) }
            }
        }
        return ""
    }

    fun computePageSize(taskInfo: FilePartTaskInfo, fileSize: Long) {
        // The part count is the ceiling of fileSize over 1 MiB: a 2.5 MiB file gives 2 full parts
        // plus 1 for the remainder, 3 in all. pageSize is only written here when the cap below
        // applies.
        val remainder = fileSize % PART_SIZE
        taskInfo.partCount =
            (fileSize / PART_SIZE + (if (remainder != 0L) 1 else 0)).toInt()
        // 分片数量超过上限时，按 10000 片重新计算每片大小
        if (taskInfo.partCount > 10000) {
            taskInfo.partCount = 10000
            // For example, 20,971,520,000 bytes would need 20,000 parts of 1 MiB. It divides
            // evenly by 10000, so each part becomes 2,097,152 bytes. Otherwise the size is divided
            // by 9999 and rounded down, so 9999 full parts leave the rest for the last one.
            if (fileSize % 10000 == 0L) {
                taskInfo.pageSize = fileSize / 10000
            } else {
                taskInfo.pageSize =
                    floor(fileSize / (10000 - 1).toFloat()).toLong()
            }
            // A part above 5 GiB is refused with an exception. On the FileData.startTask path,
            // runCatching turns that exception into the error callback.
            if (taskInfo.pageSize > 5 * 1024 * 1024 * 1024L) {
                throw IllegalStateException("文件过大,请重新选择")
            }
        }
    }

    suspend fun initUploadPartInfo(taskInfo: FilePartTaskInfo): FilePartTaskInfo {
        // A failed info keeps its id but has its flags cleared, so the block below rebuilds the
        // part list. An info that was never prepared first gets an upload id from OBS.
        if (taskInfo.isError.compareAndSet(true, false)) {
            taskInfo.apply {
                isUpload.set(false)
                isReady.set(false)
            }
        } else if (!taskInfo.isReady.get()) {
            //通过OBS获取task id
            taskInfo.id = HuaWeiOBSHelper.getUploadPartId(taskInfo.objectName)
        }

        // Only the caller that flips isReady builds the list, so concurrent callers don't rebuild
        // it twice.
        if (taskInfo.isReady.compareAndSet(false, true)) {
            val fileSize = taskInfo.fileData.size
            //计算出分片数量
            computePageSize(taskInfo, fileSize)

            taskInfo.filePartList.clear()
            var position: Long = 0
            // Offsets advance over every index, including parts skipped as already uploaded, so
            // the remaining parts keep their positions. With 1 MiB pages, a 2.5 MiB file whose
            // part 1 is recorded yields part 2 at 1 MiB and part 3 at 2 MiB with 0.5 MiB.
            for (i in 1..taskInfo.partCount) {
                var pageSize =
                    if (position + taskInfo.pageSize > fileSize) fileSize - position else taskInfo.pageSize
                if (!taskInfo.successUploadPartInfo.containsKey(i)) {
                    taskInfo.filePartList.add(FilePart(i, position, pageSize))
                }
                position += pageSize
            }

        }
        return taskInfo
    }


    suspend fun FilePartTaskInfo.getUploadFilePartTask(
        callback: suspend (Boolean, String) -> Unit,
        partError: ((file: String, partPosition: Int, error: Throwable) -> Unit)? = null,
        init: ((task: CoroutineScope) -> Unit)? = null,
        partInfoCallback: (suspend (partPosition: Int, partUrl: String) -> Unit)? = null,
        partCallback: suspend (position: Int, total: Int) -> Unit
    ): String {
        return withContext(Dispatchers.IO) {
            // The caller receives the upload scope before any part starts.
            init?.invoke(this)
            val info = this@getUploadFilePartTask

            // 分页的缓存文件列表
            var partCacheObjectFileList = ConcurrentHashMap<Int, FilePartCacheHolder>()


            // Parts upload concurrently, and each failure is caught in its own coroutine. One
            // failed part neither cancels the others nor skips the merge.
            info.filePartList.map { part ->
                async {
                    runCatching {
                        //分片上传
                        HuaWeiOBSHelper.uploadPartFromStream(
                            info.objectName,
                            info.id,
                            part.index,
                            info.fileData.inputStream.apply { skipNBytes(part.offset) },
                            part.partSize,
                            partFile = {
                                //分片文件传回，可以实现断点续传
                                partCacheObjectFileList[part.index] = it
                            })
                    }.onFailure {
                        // isError makes the next initUploadPartInfo rebuild the list, so this part
                        // is sent again.
                        info.isError.set(true)
                        Logger.e(it)
                        //不要并发跳出，用try catch 捕获异常，不要尝试取消其他协程
                        partError?.invoke(info.fileData.fileKey, part.index, it)
                    }.onSuccess { partUrl: String ->
                        if (info.successUploadPartInfo.containsKey(part.index)) return@onSuccess
                        // 有可能每次的part内容不一致
                        partInfoCallback?.invoke(part.index, partUrl)

                        // A part is recorded, queued for deletion and reported only if its holder
                        // was delivered. partCallback gets the part index and the size of the
                        // current part list.
                        partCacheObjectFileList[part.index]?.apply {
                            //缓存文件地址
                            info.cacheFile.add(partFile)
                            //后续需要删除，之前上传的catch本机文件,也需要删除
                            info.pullFileList.add(partUrl)
                            //记录上传成功的成功的分页
                            info.successUploadPartInfo.putIfAbsent(part.index, partUrl)
                            partCallback.invoke(part.index, info.filePartList.size)
                        }
                    }
                }
            }.awaitAll()
            // The merge runs after all parts have finished, whether or not some failed. A false
            // result or any exception returns an empty string and answers the callback with false.
            withContext(Dispatchers.IO) {
                // Pulled part files are deleted only after mergeUploadPart returns. The callback
                // receives the merge result and the object name, and the block yields the object
                // name, or an empty string when the merge is false.
                runCatching {
                    //合并分片
                    val result = HuaWeiOBSHelper.mergeUploadPart(info.id, info.objectName)
                    //删除之前上传的分片临时文件
                    info.pullFileList.map {
                        async {
                            HuaWeiOBSHelper.deleteFile(it)
                        }
                    }.awaitAll()
                    //执行合并结果回调
                    callback.invoke(result, info.objectName)
                    if (result) info.objectName else ""
                }.onFailure {
                    Logger.e(it)
                    // An exception in the merge, the deletion or the callback is logged and
                    // reported as a failure with the object name.
                    callback.invoke(false, info.objectName)
                }.getOrDefault("")
            }

        }
    }


}
