/*
 * Downloads one TaskInfo on the IO dispatcher and returns the launched Job. A suffix found by
 * isImageBySuffix takes the image download path, which uses compression settings; any other suffix
 * takes the plain file path. Both paths fill the ResultInfo and report to the same progress
 * listener. The task state is then set and the callback is called with a status message.
 */
package com.fenlenor.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class DownloadLaunchBlock(
    private val thisDownload: TaskInfo,
    private val callback: (suspend (result: ResultInfo, msg: String) -> Unit)
) {

    operator fun invoke(scope: CoroutineScope) = scope.launch(Dispatchers.IO) {
        val info = ResultInfo(isBatch = true).also {
            it.fileName = thisDownload.file.name
            it.suffix = thisDownload.file.extension
            it.file = thisDownload.file
            it.isImage = DownloadManager.isImageBySuffix(it.suffix)
            if (it.isImage) {
                // The GIF flag is set only when the suffix appears in filePictureSuffixes.
                it.isGif = DownloadManager.filePictureSuffixes.indexOf(it.suffix) > -1;
                DownloadManager.downloadImage(
                    it, thisDownload.url, thisDownload.imageCompressInfo, thisDownload.progressListener
                )
            } else {
                DownloadManager.downloadFileImpl(it, thisDownload.url, progress = thisDownload.progressListener)
            }
        }
        // A recorded throwable wins even if a file was set. Only a null throwable together with a
        // non-null file counts as success. Any other outcome is an error, and its message comes
        // from the throwable or a fixed failure text.
        info.throwable?.let {
            thisDownload.state = State.ERROR
            callback(info, it.message ?: "下载失败")

        } ?: info.file?.let {
            thisDownload.state = State.FINISHED
            callback(info, "下载成功")

        } ?:run {
            thisDownload.state = State.ERROR
            callback(info, "下载失败")

        }
    }
}
