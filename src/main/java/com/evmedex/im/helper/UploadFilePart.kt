/*
 * Uploads one part of a task's file through HuaWeiOBSHelper. The source is either a content Uri,
 * whose part bytes are copied into a buffer and uploaded as a stream, or a String path, which is
 * uploaded by offset and size. A non-empty result is stored in successUploadPartInfo under the
 * part index and then reported to partInfoCallback and partCallback. A thrown exception or an
 * empty result goes to error instead.
 */
package com.evmedex.im.helper

import android.net.Uri
import com.fenlenor.util.ContextHolder

/**
 * 上传某一个分段
 */
suspend fun uploadFilePart(
    task: FilePartTaskInfo,
    filePart: FilePart,
    error: ((fileKey: String, index: Int, e: Throwable) -> Unit)?,
    partInfoCallback: (suspend (partNumber: Int, partInfo: String) -> Unit)?,
    partCallback: (suspend (current: Int, total: Int) -> Unit)?,
    partTotal: Int
) {
    val result = runCatching {
        val content = task.fileData.withContent<String>()
        val uri = content.value
        if (content.isSuccess && uri is Uri) {

            val partInfo = ContextHolder.get().contentResolver.openInputStream(
                uri
            )?.use {
                // The buffer holds the whole part, so partSize must fit in an Int; for example, a
                // 5 MB part allocates 5,242,880 bytes.
                val buff = ByteArray(filePart.partSize.toInt())//开辟字节数组，接收当前分段信息
                var toSkip = filePart.offset
                // skip() may skip fewer bytes than asked, or none. When it skips none, reading one
                // byte separates end of stream from a stall, and that byte still counts toward
                // toSkip.
                while (toSkip > 0) {
                    val skipped = it.skip(toSkip)
                    if (skipped > 0) toSkip -= skipped
                    else if (it.read() == -1) break else toSkip--
                }//跳过分段的开始位置
                var readTotal = 0
                // read() may return fewer bytes than asked, so it loops until the buffer is full
                // or the stream ends.
                while (readTotal < buff.size) {
                    val n = it.read(buff, readTotal, buff.size - readTotal)
                    if (n == -1) break
                    readTotal += n
                }//将当前分段信息保存到字节数组
                buff.inputStream().use { bIn ->
                    HuaWeiOBSHelper.uploadFilePartByInput(
                        task.objectName,
                        task.id,
                        filePart.index,
                        bIn
                    )
                }
            }
            content.setResult(partInfo)
        }
        val path = content.value
        if (content.isSuccess && path is String) {
            val partInfo = HuaWeiOBSHelper.uploadFilePartByFile(
                task.objectName,
                task.id,
                filePart.index,
                path,
                filePart.offset,
                filePart.partSize
            )
            content.setResult(partInfo)
        }
        // Falls back to an empty string, which is later treated as a failed part.
        content.getOrDefault("")
    }
    // A thrown exception is reported with the file key and part index. getOrNull() is then null,
    // so nothing is recorded.
    result.exceptionOrNull()?.let {
        it.printStackTrace()
        error?.invoke(task.fileData.fileKey, filePart.index, it)
    }
    result.getOrNull()?.let { partInfo ->
        if (partInfo.isEmpty()) {
            error?.invoke(
                task.fileData.fileKey,
                filePart.index,
                NullPointerException("${filePart.index}分段上传失败")
            )
            return
        }
        // Stored under the part index. The collection's size then serves as the completed-part
        // count passed to partCallback along with partTotal.
        task.successUploadPartInfo[filePart.index] = partInfo
        partInfoCallback?.invoke(filePart.index, partInfo)
        partCallback?.invoke(task.successUploadPartInfo.size, partTotal)
    }
}
