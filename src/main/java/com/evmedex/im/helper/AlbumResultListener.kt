/*
 * Turns the picture library's result callback into a coroutine resumption, so callers can await
 * picked media.
 */
package com.evmedex.im.helper

import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class AlbumResultListener(val coroutine: Continuation<Array<LocalMedia>>) : OnResultCallbackListener<LocalMedia> {
    override fun onResult(result: ArrayList<LocalMedia>) {
        coroutine.resume(result.toTypedArray())
    }

    override fun onCancel() {
        // Cancellation yields an empty array, not an exception.
        coroutine.resume(emptyArray())
    }
}
