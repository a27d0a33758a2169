/*
 * Restarts the stored task for key with FilePartHelper's shared results and callbacks, and sets
 * running state 1; an unknown key does nothing.
 */
package com.evmedex.im.helper

suspend fun restartTaskForKey(key: String) {
    FilePartHelper.uploadTaskMap[key]?.apply {
        FilePartHelper.runningState.set(1)
        with(FilePartHelper) { this@apply.fileData.startTask(
            (FilePartHelper.fileDatas?.size ?: 1),
            FilePartHelper.resultUrl,
            FilePartHelper.callback,
            FilePartHelper.partCallback
        ) }
    }
}
