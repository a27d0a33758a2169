/*
 * Runs a suspend block with this WebHelper as its receiver, inside the caller's coroutine.
 */
package com.evmedex.im.view.web

suspend fun WebHelper.launchWithSuspend(block: suspend WebHelper.() -> Unit) {
    return block()
}
