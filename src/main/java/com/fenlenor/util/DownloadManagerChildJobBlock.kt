/*
 * Downloads one URL, increments the shared attempt counter, passes the result to the callback,
 * then stores it as the child result for index.
 */
package com.fenlenor.util

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal suspend inline fun downloadChildJobBlock(
    url: String,
    repeatCount: AtomicInteger,
    crossinline callback: suspend (ResultInfo<File>) -> Unit,
    index: Int
) {
    DownloadManager.downloadFileImpl(url, true).let { result ->
        repeatCount.incrementAndGet()
        callback(result)
        DownloadManager.getResult(result, childJobResult<Pair<String, File>>(index))
    }
}
