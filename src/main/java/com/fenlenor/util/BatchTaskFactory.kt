/*
 * Supplies a fresh DownloadManager.BatchTask each time the factory object is invoked.
 */
package com.fenlenor.util

private object BatchTaskFactory : () -> DownloadManager.BatchTask {
    override fun invoke() = DownloadManager.BatchTask()
}
