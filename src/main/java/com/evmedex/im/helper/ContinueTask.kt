/*
 * Restarts the cached file list with its saved callbacks; null when nothing is cached.
 */
package com.evmedex.im.helper

/**
 * 如果是中途上次没传完的，那么就取上次缓存上下文，继续上传
 */
suspend fun continueTask(): Map<String, String>? {
    val fileList = FilePartHelper.fileDatas ?: return null
    return with(FilePartHelper) { fileList.startTask(callback = FilePartHelper.callback, partCallback = FilePartHelper.partCallback) }
}
