/*
 * Wraps one local file as FileData and passes it to the callback as a one-item list.
 */
package com.evmedex.im.helper

import com.evmedex.im.model.MimeType
import java.io.File

internal suspend fun handleWorkMarkerFile(file: File, flagType: String, projectId: String, callHandler: (suspend (Boolean, List<FileData>) -> Unit)?) {
    val ext = file.extension
    // MIME type comes from the extension; a missing file gives size 0.
    val data = FileData(path = file.absolutePath, mimeType = MimeType.getMimeTypeFromExtension(ext), size = file.length(), name = file.name, flag = flagType, projectId = projectId).createName(ext)
    callHandler?.invoke(true, mutableListOf(data))
}
