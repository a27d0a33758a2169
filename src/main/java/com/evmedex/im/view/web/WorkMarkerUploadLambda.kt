/*
 * Saves picked images and videos to the gallery while a loading dialog is shown, and builds one
 * JSON entry per file. Each file runs in its own runCatching, so a failure adds an error entry and
 * the loop moves on. The handler is then called with true and the whole array, and each entry's
 * success flag carries that file's real outcome.
 */
package com.evmedex.im.view.web

import com.fenlenor.utils.LogUtils
import com.evmedex.im.helper.DownloadHelper
import com.evmedex.im.helper.FileData
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun CoroutineScope.saveWorkMarkerFilesToGallery(
    fg: WeakReference<WebHelper>,
    list: List<FileData>?,
    handler: (Boolean, String) -> Unit,
    manager: NewJsBridgePluginManager,
) {
    fg.get()?.showLoadingDialog()
    val jsonArray = JSONArray()
    // A null list gives an empty array.
    list?.forEach { fileData ->
        runCatching {
            val result = when {
                fileData.isImage() -> {
                    // 保存图片到相册
                    DownloadHelper.saveSingleImageToGallery(manager.owner.requireContext(), fileData)
                }

                fileData.isVideo() -> {
                    // 保存视频到相册
                    DownloadHelper.saveVideoToGallery(manager.owner.requireContext(), fileData)
                }

                else -> {
                    LogUtils.e("不支持的文件类型: ${fileData.mimeType}")
                    null
                }
            }
            val itemJson = JSONObject().apply {
                put("path", fileData.path)
                // An unsupported type yields a null result, so it is recorded as unsuccessful.
                put("success", result != null)
                put("savedPath", result?.toString() ?: "")
            }
            jsonArray.put(itemJson)
        }.onFailure {
            val errorJson = JSONObject().apply {
                put("path", fileData.path)
                put("success", false)
                put("error", it.message ?: "保存失败")
            }
            jsonArray.put(errorJson)
        }
    }
    handler(true, jsonArray.toString())
    delay(500)
    fg.get()?.dismissLoadingDialog()
}
