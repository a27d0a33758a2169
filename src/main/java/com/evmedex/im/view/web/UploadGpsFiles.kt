/*
 * Handles a bridge request to upload the files listed in JSON args. It checks the args and turns
 * each path into FileData. The files go to uploadGps with progress and per-file error callbacks. A
 * JSON array of the resulting urls is then returned to the JS handler on the main thread.
 */
package com.evmedex.im.view.web


import com.fenlenor.extensions.getArray2List
import com.fenlenor.extensions.toJsonArray
import com.fenlenor.log.Logger
import com.fenlenor.util.Utils
import com.evmedex.im.helper.FileData
import com.evmedex.im.helper.FileUploadHelper
import com.evmedex.im.helper.FileUploadHelper.fileName
import com.evmedex.im.helper.FileUploadHelper.fileSuffix
import com.evmedex.im.model.MimeType.getMimeTypeFromExtension

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

suspend fun CoroutineScope.uploadGpsFiles(args: Any?, manager: NewJsBridgePluginManager,
                                           jsHandler: (Boolean, String?) -> Unit,reference: WeakReference<WebHelper>)
{
    val jsonArgs = (args as? JSONObject)

    val projectId = jsonArgs?.optString("projectId").orEmpty()

    val arrays = (args as? JSONObject)?.getArray2List("files")

    // Missing args or a missing files array reports failure to JS without uploading anything.
    if (args == null || arrays == null)
    {
        with(manager) { jsHandler.runWithMain { it.invoke(false, "参数异常") } }
        return
    }

    val files = arrays.map {
        val suffix = it.fileSuffix()
        val name = it.fileName()
        val type = getMimeTypeFromExtension(suffix)
        val data = FileData(
            path = it, mimeType = type,
            name = name, projectId = projectId
        )
        // Each entry gets a name generated from its suffix and a size read from its path.
        data.createName(suffix).setSizeWithPath()
    }
    val ctx = manager.owner.requireActivity()
    val urls = FileUploadHelper.uploadGps(
        ctx,
        files,
        progressCallback = gpsProgressReporter(reference),
        errorCallback = { fileKey, error ->
            error.printStackTrace()
            Logger.e("error", fileKey, error.message ?: "null")
            Utils.showMsg("文件${fileKey.fileName()}上传失败")
        }
    )

    // Progress is cleared once uploadGps returns, before results are reported.
    reference.get()?.dismissProgress()

    // Quote every non-empty url into a JSON array string
    val json = urls.toJsonArray({ it.isNotEmpty() }, { "\"$it\"" })

    with(manager) { jsHandler.runWithMain {
        // An empty array, for example when every url came back empty, counts as failure.
        val success = json != "[]"
        val msg = if (!success) "上传失败" else json

        it.invoke(success, msg)
    } }
}
