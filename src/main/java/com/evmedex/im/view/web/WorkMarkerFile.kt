/*
 * Reads options from the bridge arguments and opens the file picker, passing its result and those
 * options to onWorkMarkerFilesChosen; any exception reports false with an empty JSON array.
 */
package com.evmedex.im.view.web

import com.evmedex.im.helper.FileSelectHelper
import org.json.JSONObject
import java.lang.ref.WeakReference

suspend fun workMarkerFile(manager: NewJsBridgePluginManager, args: Any?, fg: WeakReference<WebHelper>, handler: (Boolean, String) -> Unit) {
    runCatching {
        val params = args as? JSONObject
        // isAsync is true when the key is absent, but false when args is not a JSONObject.
        val isAsync = params?.optBoolean("isAsync", true) ?: false
        val isUploadObs = params?.optInt("isUploadObs", 0) ?: 0
        val aiParams = params?.optJSONObject("aiParams") ?: JSONObject()
        FileSelectHelper.chooseWorkMarkerFile(
            args,
            { success, list -> onWorkMarkerFilesChosen(isUploadObs, manager, aiParams, isAsync, fg, handler, success, list) }
        )
    }.onFailure {
        // Report an empty result to the page when file selection fails
        handler(false, "[]")
    }
}
