/*
 * Launches one coroutine per file in the receiver scope, waits for all of them, then returns a
 * copy of FilePartHelper.resultUrl.
 */
package com.evmedex.im.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

suspend fun CoroutineScope.startTaskImpl(
    files: List<FileData>,
    callback: (Int, Int, String) -> Unit,
    partCallback: ((key: String, index: Int, count: Int) -> Unit)?,
): Map<String, String> {
    FilePartHelper.task = this
    val jobs = mutableListOf<Job>()
    val total = files.size
    files.forEach { file ->
        jobs += launch {
            with(FilePartHelper) { file.startTask(total, FilePartHelper.resultUrl, callback, partCallback) }
        }
    }
    jobs.joinAll()
    // toMap makes a new map, so later writes to resultUrl do not change the returned result.
    return FilePartHelper.resultUrl.toMap()
}
