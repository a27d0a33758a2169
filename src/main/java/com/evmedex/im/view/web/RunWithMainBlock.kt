/*
 * Calls block with the stored function thisRunWithMain and returns whatever block returns.
 */
package com.evmedex.im.view.web

class RunWithMainBlock(private val block:(Any?)->Any?,private val thisRunWithMain:Function2<*, *, *>) {
    suspend operator fun invoke(): Any? = block(thisRunWithMain)
}
