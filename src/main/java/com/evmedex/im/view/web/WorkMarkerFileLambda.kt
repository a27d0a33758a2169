/*
 * Handles a file-picker result for JavaScript. A failed pick reports an empty array. Unless
 * isUploadObs is 1, the files are saved to the gallery on an IO coroutine; otherwise they are
 * uploaded and the handler gets the resulting array.
 */
package com.evmedex.im.view.web

import com.evmedex.im.helper.FileData
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun onWorkMarkerFilesChosen(
    isUploadObs: Int,
    manager: NewJsBridgePluginManager,
    aiParams: JSONObject,
    isSync: Boolean,
    fg: WeakReference<WebHelper>,
    handler: (Boolean, String) -> Unit,
    success: Boolean,
    list: List<FileData>?,
) {
    if (!success) {
        handler(false, "[]")
        return
    }
    if (isUploadObs != 1) {
        manager.owner.lifecycleScope.launch(Dispatchers.IO) {
            saveWorkMarkerFilesToGallery(fg, list, handler, manager)
        }
        return
    }
    val arr = manager.uploadObs(aiParams, list.orEmpty(), isSync, fg)
    delay(500)
    if (isSync) fg.get()?.dismissProgress()
    // Success here means at least one entry came back from the upload.
    handler(arr.length() > 0, arr.toString())
}
