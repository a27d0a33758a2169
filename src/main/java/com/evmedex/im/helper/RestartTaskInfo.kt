/*
 * Restarts one task's upload with FilePartHelper's shared state, passing the fileDatas count, or 1
 * when fileDatas is null.
 */
package com.evmedex.im.helper

suspend fun restartTaskInfo(info: FilePartTaskInfo) {
    with(FilePartHelper) { info.fileData.startTask(
        (FilePartHelper.fileDatas?.size ?: 1),
        FilePartHelper.resultUrl,
        FilePartHelper.callback,
        FilePartHelper.partCallback
    ) }
}
