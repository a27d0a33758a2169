/*
 * Passes a call id, success flag and data to the JavaScript response handler.
 */
package com.evmedex.im.view.web

internal suspend fun respondToJs(
    manager: NewJsBridgePluginManager,
    id: String,
    success: Boolean,
    data: String?,
) {
    manager.jsBridge.callJsResponseHandler(id, success, data)
}
