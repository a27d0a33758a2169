/*
 * Lets the user pick files through the system chooser and reports the choice back through
 * FileSelectHelper.setResult. Picked items that carry a content Uri are copied into cache files,
 * and their path replaces the Uri. A loading dialog covers the copying and is dismissed on the
 * main dispatcher before the result is delivered.
 */
package com.evmedex.im.helper

import com.fenlenor.log.Logger
import com.fenlenor.util.ContextHolder
import com.evmedex.im.view.web.WebHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FileSelectChooser(
    private val owner: WebHelper, private val flag: String, private val projectId: String
) {
    suspend fun run() {
        val ctx = owner.requireActivity()
        FileSelectHelper.chooseFileBySys(
            ctx,
            count = FileSelectHelper.count,
            projectId = projectId,
            flag = flag
        ) { done, res ->
            owner.showLoadingDialog()
            // The same FileData objects are changed in place, so res, which is serialized below,
            // carries the cache paths. If the Uri cannot be opened, the item keeps its Uri.
            val withoutUri = (res ?: emptyList()).map { data ->
                data.uri?.let {
                    val suffix = with(FileUploadHelper) { data.name.fileSuffix() }
                    // 将 Uri 内容复制到缓存文件，之后以路径代替 Uri
                    ContextHolder.get().contentResolver.openInputStream(it)?.use { _ ->
                        FileSelectHelper.copyUri2Cache(
                            uri = it, suffix = suffix
                        )
                    }?.let { dest ->
                        data.path = dest.absolutePath
                        data.uri = null
                    }
                }
                data
            }
            Logger.e(res ?: "null")
            withContext(Dispatchers.Main) {
                owner.dismissLoadingDialog()
                // A cancelled pick calls setResult with no arguments instead of sending a result
                // string.
                if (done) {
                    FileSelectHelper.setResult(true, FileSelectHelper.toResultString(res))
                } else {
                    FileSelectHelper.setResult()
                }
            }
        }
    }
}
