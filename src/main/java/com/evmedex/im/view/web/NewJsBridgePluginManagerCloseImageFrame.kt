package com.evmedex.im.view.web

import android.graphics.Bitmap

suspend fun NewJsBridgePluginManager.closeImageFrame(bitmap: Bitmap, finish: (() -> Unit)?) {
    // bitmap is unused here; a null callback makes this a no-op.
    finish?.invoke()
}
