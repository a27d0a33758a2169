/*
 * Turns a result path string into a File and hands it, with the flag and project id, to
 * createSingleFileResult.
 */
package com.evmedex.im.helper

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* 在主线程处理选中的结果文件 */
private class FileSelectResultDispatch(
    private val result: String, private val flag: String, private val projectId: String
) {

    suspend fun run() {
        val file = File(result)
        withContext(Dispatchers.Main) {
            createSingleFileResult(file, flag, projectId)
        }
    }

}
