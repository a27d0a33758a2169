/*
 * Turns NewJsBridgePluginManager.closeImageFrame on a given receiver into a two-argument function
 * value, with arity 2 and no extra flags.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseImageFrameRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "closeImageFrame", "closeImageFrame(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Narrows the declared Any? result to String?, which callers holding only Function2 cannot
     * see.
     */
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).closeImageFrame(p1, p2)

}
