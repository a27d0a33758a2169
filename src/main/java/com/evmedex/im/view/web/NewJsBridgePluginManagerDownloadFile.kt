/*
 * Downloads every URL in a "url" array when getArray2List returns one. Otherwise it downloads a
 * single "url" string with an optional fileName, and isPreview defaults to true.
 */
package com.evmedex.im.view.web

import com.fenlenor.extensions.getArray2List
import java.lang.ref.WeakReference
import org.json.JSONObject

suspend fun NewJsBridgePluginManager.downloadFile(helper: WebHelper, jsonObj: JSONObject, fg: WeakReference<WebHelper>){
    val urls = jsonObj.getArray2List("url")
    if (urls != null){
        downloadForUrls(urls.toMutableList(),fg)
    }else{
        val fileName = jsonObj.optString("fileName")
        val isOpen = jsonObj.optBoolean("isPreview",true)
        val url = jsonObj.optString("url")
        // A missing or empty url downloads nothing.
        if (url.isNotEmpty()) {
            downloadForUrl(url, fileName, fg, isOpen)
        }
    }
}
