/*
 * Wraps NewJsBridgePluginManager.getImageFrame as a two-argument function bound to one receiver,
 * with its owner class and signature recorded.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GetImageFrameRef(Receiver:Any?)
    : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java, "getImageFrame","getImageFrame(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;", 0), Function2<Any, String, Any?> {
    /**
     * Narrows the Function2 result type Any? to String?, matching the signature string passed
     * above.
     */
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).getImageFrame(p1, p2)

}
