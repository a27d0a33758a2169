package com.evmedex.im.view.web

import android.graphics.Bitmap

suspend fun NewJsBridgePluginManager.closeImageFrame(mBitmap: Bitmap, function: (() -> Unit)?) {
    // mBitmap is unused here; a null callback makes this a no-op.
    function?.invoke()
}
