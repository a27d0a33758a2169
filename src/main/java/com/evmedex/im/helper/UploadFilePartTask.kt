/*
 * Drives one multipart upload to the end. It uploads each part not yet recorded as successful,
 * each in a parallel child coroutine. It then checks the server's part count through listParts and
 * asks the server to complete the upload. Results come back through callback and the returned
 * string, and each exit clears isUpload and sets isError.
 */
package com.evmedex.im.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

suspend fun CoroutineScope.uploadFilePartTask(
    onInit: (CoroutineScope.() -> Unit)? = null,
    info: FilePartTaskInfo,
    callback: (suspend (Boolean, String) -> Unit)? = null,
    partCallback: (suspend (Int, Int) -> Unit)? = null,
    partError: ((String, Int, Throwable) -> Unit)? = null,
    partInfoCallback: (suspend (Int, String) -> Unit)? = null
): String {
    onInit?.invoke(this@uploadFilePartTask)

    // Without an object name, parts can be neither listed nor completed, so the task fails at once
    // with an empty result.
    if (info.objectName.isEmpty()) {
        info.isUpload.set(false)
        callback?.invoke(false, "上传失败")
        info.isError.set(true)
        return ""
    }

    val size = info.successUploadPartInfo.size
    val partCount = info.partCount
    // Only missing parts are uploaded, so a resumed task skips parts already in
    // successUploadPartInfo; for example, with 3 of 5 done, two coroutines are launched.
    if (size < partCount) {
        partCallback?.invoke(
            size,
            partCount
        )
        // 上传分段
        info.filePartList.mapNotNull { filePart ->
            if (!info.successUploadPartInfo.containsKey(filePart.index))
                launch {
                    uploadFilePart(
                        info,
                        filePart,
                        partError,
                        partInfoCallback,
                        partCallback,
                        partCount
                    )
                }
            else null
        }.joinAll()
    }

    // 校验分段数
    var count = 0
    HuaWeiOBSHelper.listParts(info.objectName, info.id) {
        count += it.multipartList.size
    }
    // A server count that differs from partCount fails the whole upload without completing it.
    if (count != partCount) {
        info.isUpload.set(false)
        callback?.invoke(false, "上传分段信息异常,请重新上传")
        info.isError.set(true)
        return ""
    }

    partCallback?.invoke(
        info.successUploadPartInfo.size,
        partCount
    )

    val result = HuaWeiOBSHelper.completeFilePart(
        info.objectName,
        info.id,
        info.successUploadPartInfo
    )
    if (result.isNotEmpty()) {
        info.isError.set(false)
        callback?.invoke(true, result)
    } else {
        info.isError.set(true)
        callback?.invoke(false, info.objectName + "上传失败")
    }

    info.isUpload.set(false)
    return result
}
