/*
 * Passes part progress to an optional callback and does nothing when the callback is null.
 */
package com.evmedex.im.helper

internal fun notifyPartProgress(
    partCallback: ((key: String, index: Int, count: Int) -> Unit)?,
    key: String,
    index: Int,
    count: Int,
) {
    partCallback?.invoke(key, index, count)
}
