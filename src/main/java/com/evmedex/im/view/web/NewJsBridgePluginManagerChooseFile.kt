/*
 * Reads upload options from the JS request and lets FileSelectHelper pick files. It then hands the
 * selection to chooseFileUpload, which reports back through the handler.
 */
package com.evmedex.im.view.web

import com.evmedex.im.helper.FileData
import com.evmedex.im.helper.FileSelectHelper
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * 选取文件
 */
suspend fun NewJsBridgePluginManager.chooseFile(obj: Any?, handler: ((Boolean, String) -> Unit), fg: WeakReference<WebHelper>) {
    runCatching {
        // isAsync defaults to true for a JSONObject without the key, but is false for any other
        // obj type.
        val isAsync = when (obj) {
            is JSONObject -> {
                obj.optBoolean("isAsync",true)
            }
            else -> {
                false
            }
        }
        val aiParams = when (obj) {
            is JSONObject -> {
                obj.optJSONObject("aiParams") ?: JSONObject()
            }
            else -> {
                JSONObject()
            }
        }
        FileSelectHelper.chooseFile(obj) { success: Boolean, files: List<FileData>? ->
            chooseFileUpload(this,aiParams, isAsync,fg,handler, success,files.orEmpty())
        }
    }.onFailure {
        handler.invoke(false, "[]")
    }
}
