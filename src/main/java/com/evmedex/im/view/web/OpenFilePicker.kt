/*
 * Reads picker options from a JSONObject, builds actions with FileSelectHelper and shows them
 * through the WebHelper, whose onFilePickerAction gets the chosen action with flag and projectId.
 */
package com.evmedex.im.view.web

import com.fenlenor.log.Logger
import com.evmedex.im.helper.FileSelectHelper
import com.evmedex.im.helper.getJsonValue
import org.json.JSONObject
import java.lang.ref.WeakReference

fun openFilePicker(args: Any?, handler: (Boolean, String) -> Unit,fg: WeakReference<WebHelper>) {
    var type = "all"
    var count = 1
    var flag = ""
    var projectId = ""

    val params = args as? JSONObject
    params?.let {

        type = it.getJsonValue("type") { jo, key -> jo.getString(key) } ?: "all"
        count = it.getJsonValue("count") { jo, key -> jo.getInt(key) } ?: 1
        // Missing keys here give "PreLoan", but flag stays "" when args is not a JSONObject at
        // all.
        flag = it.getJsonValue("type", "fileName") { jo, key -> jo.getString(key) } ?: "PreLoan"
        projectId = it.getJsonValue("projectId") { jo, key -> jo.getString(key) } ?: ""
    }
    val actions = FileSelectHelper.getActions(type, count, handler)
    Logger.e(actions)

    // If the WebHelper has been collected, nothing is shown.
    fg.get()?.let { helper ->
        helper.showAction(actions){
            helper.onFilePickerAction(it,flag, projectId)
        }
    }
}
