/*
 * Opens the album picker on the helper's activity using FileSelectHelper's current type and count,
 * and returns whatever chooseAlbum returns.
 */
package com.evmedex.im.helper

import com.fenlenor.log.Logger
import com.evmedex.im.view.web.WebHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chooseAlbumFiles(
    owner: WebHelper,
    flag: String,
    projectId: String,
): List<FileData>? {
    return FileSelectHelper.chooseAlbum(
        owner.requireActivity(),
        FileSelectHelper.type,
        FileSelectHelper.count,
        flag,
        projectId
    ) { isSuccess, it ->
        Logger.e(it ?: "null")
        // Results are published on the main thread, and a failed pick calls setResult with no
        // arguments.
        withContext(Dispatchers.Main) {
            if (isSuccess) {
                FileSelectHelper.setResult(true, FileSelectHelper.toResultString(it))
            } else {
                FileSelectHelper.setResult()
            }
        }
    }
}
