/*
 * Stops audio recording, uploads the recorded file, and gives the handler a JSON string with url
 * and time, or false with an empty string when there is no recording or the upload fails.
 */
package com.evmedex.im.view.web

import com.evmedex.im.helper.AudioRecordHelper
import com.evmedex.im.helper.FileUploadHelper
import com.evmedex.im.helper.toFileData

import org.json.JSONObject

suspend fun WebHelper.stopSoundRecord(
    isSync: Boolean, handler: (Boolean, String) -> Unit,
    manager: NewJsBridgePluginManager, projectId: String
) {
    if (isSync) showLoadingDialog()
    AudioRecordHelper.stop()?.let {
        kotlin.runCatching {
            FileUploadHelper.uploadObsFile(it.file.toFileData(projectId = projectId))
        }.onFailure {
            it.printStackTrace()
            handler(false, "")
        }.onSuccess { url ->
            val json = JSONObject()
            json.put("url", url)
            json.put("time", it.time)
            handler(true, json.toString())
        }

    } ?: kotlin.run {
        handler(false, "")
    }
    // Runs after every path above, so the dialog shown for isSync is always closed.
    if (isSync) dismissLoadingDialog()
}
