/*
 * Wraps NewJsBridgePluginManager.openMsgFloat, bound to one receiver, as a Function2 taking any
 * object and a string.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenMsgFloatRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "openMsgFloat",
        "openMsgFloat(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Returns openMsgFloat's result unchanged, null included, with no conversion.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).openMsgFloat(p1, p2)

}
