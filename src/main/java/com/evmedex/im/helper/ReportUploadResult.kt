/*
 * Logs the result string, then stores it under key on success, or hands it to error as an
 * exception on failure.
 */
package com.evmedex.im.helper

import com.fenlenor.log.Logger
import java.util.concurrent.ConcurrentHashMap

suspend fun reportUploadResult(
    resultUrl: ConcurrentHashMap<String, String>?,
    key: String, error: ((Throwable) -> Unit)? = null,
    isSuccess: Boolean, result: String
) {
    Logger.e("??", result)
    if (isSuccess) {
        resultUrl?.put(key, result)
    } else {
        error?.invoke(IllegalStateException(result))
    }
}
