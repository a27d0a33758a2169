/*
 * Cancels current work, then starts the stored file list again and returns its results, or null
 * when no list is stored.
 */
package com.evmedex.im.helper

suspend fun restartTasks(): Map<String, String>? {
    FilePartHelper.cancel()
    FilePartHelper.fileDatas?.let {
        return with(FilePartHelper) { it.startTask(
            FilePartHelper.callback,
            FilePartHelper.partCallback
        ) }
    }
    return null
}
