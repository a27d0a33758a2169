/*
 * Downloads every URL in the list concurrently and shows one completion or failure message at the
 * end. A child job is created for each index; all children share one AtomicInteger, and each gets
 * a callback that reports that counter's value against the list size. All jobs are joined before
 * the Result is checked.
 */
package com.fenlenor.util

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

private class DownloadFileBatchBlock(
    private val list: List<String>,
    private val progress: (suspend (downloadLength: Long, totalLength: Long) -> Unit)?
) {
    suspend operator fun invoke(scope: CoroutineScope) = runCatching {
        val total = list.size.toLong()
        // Progress starts at zero out of the item count, for example 0 of 3 for three URLs.
        progress?.invoke(0, total)
        val atomicInteger = AtomicInteger()
        val newList = ArrayList<Job>()
        for (index in list.indices) {
            val job = DownloadManager.getChildJob(
                list[index],
                atomicInteger,
                index,
                { progress?.invoke(atomicInteger.get().toLong(), total) }
            )
            newList.add(job)
        }
        // The block waits here until every child job has completed.
        newList.joinAll()
    }.also {
        // A failure caught by runCatching shows the failure message, and a success shows the
        // completion message.
        it.exceptionOrNull()?.let {
            Utils.showMsg("下载失败")
        }

        if (it.isSuccess) {
            Utils.showMsg("下载完成")
        }
    }
}
