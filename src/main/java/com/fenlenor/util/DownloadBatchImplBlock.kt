/*
 * Runs the download manager's batch task, prints any thrown error and then marks the shared batch
 * task state as ERROR.
 */
package com.fenlenor.util

import kotlinx.coroutines.CoroutineScope

private class DownloadBatchImplBlock{
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            DownloadManager.runDownloadBatchTask()
        }.exceptionOrNull()?.also {
            it.printStackTrace()
            // The state is set only on failure; on success the state is left untouched here.
            DownloadManager.batchTask.state.set(State.ERROR)
        }
    }
}
