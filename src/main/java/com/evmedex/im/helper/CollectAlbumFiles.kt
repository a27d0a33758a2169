/*
 * Builds FileData records for picked album media in parallel on the IO dispatcher, then reports
 * and returns them.
 */
package com.evmedex.im.helper

import com.luck.picture.lib.entity.LocalMedia
import com.evmedex.im.model.MimeType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.collectAlbumFiles(
    localMediaList: Array<LocalMedia>, cb: (suspend (Boolean, List<FileData>) -> Unit)?, flag: String, projectId: String
): List<FileData> {
    val taskList = localMediaList.map { media ->
        async(Dispatchers.IO) {
            FileData(
                path = media.realPath,
                mimeType = media.mimeType,
                name = media.fileName,
                size = media.size,
                flag = flag,
                projectId = projectId,
                duration = media.duration
            ).createName(MimeType.getFileExtension(media.mimeType))
        }
    }
    // Results keep input order; any task failure is rethrown here, skipping the callback.
    val list = taskList.awaitAll()
    cb?.invoke(true, list.toMutableList())
    return list.toMutableList()
}
