/*
 * Wraps one file as a single-entry FileData list, takes its MIME type from the file extension, and
 * publishes it as a successful FileSelectHelper result.
 */
package com.evmedex.im.helper

import com.evmedex.im.model.MimeType
import java.io.File
import kotlin.io.extension

suspend fun createSingleFileResult(
    file: File,
    flag: String,
    projectId: String
) {
    val extension = file.extension
    val arrayList = arrayListOf(FileData(
        path = file.absolutePath,
        mimeType = MimeType.getMimeTypeFromExtension(extension),
        size = file.length(),
        name = file.name,
        flag = flag,
        projectId = projectId,
    ).createName(extension))
    FileSelectHelper.setResult(
        true,
        FileSelectHelper.toResultString(arrayList)
    )
}
