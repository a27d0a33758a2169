/*
 * Uploads selected files with uploadObs and reports the resulting JSON array. Success means at
 * least one entry came back; a failed selection yields false with "[]".
 */
package com.evmedex.im.view.web

import com.evmedex.im.helper.FileData
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun chooseFileUpload(
    manager: NewJsBridgePluginManager,
    aiParams: JSONObject,
    isAsync: Boolean,
    fg: WeakReference<WebHelper>,
    handler: (Boolean, String)->Unit,
    success: Boolean,
    files: List<FileData>
) {
    if (success) {
        delay(500)
        val jArr = manager.uploadObs(aiParams,files,isAsync,fg).apply {
            if (isAsync){fg.get()?.dismissProgress()}
        }
        handler.invoke(jArr.length() > 0,jArr.toString())
    } else {
        handler.invoke(false,"[]")
    }
}
