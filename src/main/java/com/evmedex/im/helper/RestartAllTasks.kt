/*
 * Runs one task's restart in a child coroutine of this scope, waits for it, sets running state 1,
 * and returns a snapshot of the results.
 */
package com.evmedex.im.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

suspend fun CoroutineScope.restartAllTasks(info: FilePartTaskInfo): Map<String, String> {
    FilePartHelper.task = this

    listOf(launch {
        restartTaskInfo(info)
    }).joinAll()
    FilePartHelper.runningState.set(1)

    return FilePartHelper.resultUrl.toMap()
}
