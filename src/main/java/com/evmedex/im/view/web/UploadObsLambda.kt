/*
 * Turns a JSON request from JavaScript into FileData entries, uploads them through
 * FileUploadHelper.uploadObs with progress reported to the WebHelper, and returns the outcome
 * through resHandler. The WebHelper is held weakly, so each dismissProgress is skipped once it has
 * been collected, and those calls are posted to the main dispatcher. The other steps run in the
 * caller's context. The null-paths exit, both upload outcomes and any exception caught by
 * runCatching all dismiss the progress and report through resHandler.
 */
package com.evmedex.im.view.web

import android.net.Uri
import com.fenlenor.extensions.checkScheme
import com.fenlenor.extensions.getArray2List
import com.fenlenor.log.Logger
import com.fenlenor.utils.LogUtils
import com.evmedex.im.helper.FileData
import com.evmedex.im.helper.FileUploadHelper
import com.evmedex.im.helper.FileUploadHelper.fileName
import com.evmedex.im.helper.FileUploadHelper.fileSuffix
import com.evmedex.im.model.MimeType
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun CoroutineScope.uploadObsFiles(
    args: Any?,
    manager: NewJsBridgePluginManager,
    resHandler: (Boolean, String) -> Unit,
    fg: WeakReference<WebHelper>
) {
    kotlin.runCatching {
        // A non-JSONObject argument throws here, and onFailure reports the exception text.
        val json = args as JSONObject
        // A missing type becomes "PreLoan" and is stored as each file's flag.
        val type = json.optString("type", "PreLoan")
        val projectId = json.optString("projectId")
        val aiParams = json.optJSONObject("aiParams") ?: JSONObject()
        val paths = json.getArray2List("files")
        if (paths == null) {
            launch(Dispatchers.Main) {
                fg.get()?.dismissProgress()
            }
            resHandler(false, "参数异常")
            return@runCatching
        }
        val list = paths.map { path ->
            val ext = path.fileSuffix()
            val uri = Uri.parse(path)
            // A string whose scheme passes checkScheme is kept only as a Uri with an empty path;
            // any other string is kept as a plain path with a null uri.
            val isUri = uri.checkScheme()
            FileData(
                path = if (isUri) "" else path,
                uri = if (isUri) uri else null,
                mimeType = MimeType.getMimeTypeFromExtension(ext),
                name = path.fileName(),
                flag = type,
                projectId = projectId
            ).createName(ext).setSizeWithPath()
        }
        val statusArray = FileUploadHelper.uploadObs(
            aiParams,
            manager.owner.requireActivity(),
            list,
            obsProgressReporter(true, fg),
            { fileKey, error ->
                error.printStackTrace()
                launch(Dispatchers.Main) {
                    LogUtils.e(error.toString())
                }
                Logger.e("error", fileKey, error.message ?: "null")
            }
        )
        launch(Dispatchers.Main) {
            fg.get()?.dismissProgress()
        }
        // A null result is reported as a failure with an empty JSON array string.
        if (statusArray != null) {
            resHandler(true, statusArray.toString())
        } else {
            resHandler(false, "[]")
        }
    }.onFailure {
        launch(Dispatchers.Main) {
            fg.get()?.dismissProgress()
        }
        resHandler(false, it.toString())
    }
}
