/*
 * Sends a task to the manager's success or failure handler, then passes its state and result to
 * its listener.
 */
package com.fenlenor.util

import java.io.File

/**
 * 任务状态回调监听器
 */
internal suspend inline fun taskStateListener(
    task: TaskInfo,
    result: ResultInfo<File>,
    sourceError: String
) {
    with(DownloadManager) {
        if (task.state == State.FINISHED) onSuccess(task) else onFailure(task)
        task.stateListener?.invoke(task.state, result)
    }
}
