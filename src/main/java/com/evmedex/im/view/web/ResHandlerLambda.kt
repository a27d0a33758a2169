package com.evmedex.im.view.web

internal suspend fun resHandlerLambda(
    self: NewJsBridgePluginManager,
    id: String,
    success: Boolean,
    data: String?,
) {
    self.jsBridge.callJsResponseHandler(id, success, data)
}
