/*
 * Wraps NewJsBridgePluginManager.workMarkerFile, bound to one receiver, as a Function2 value with
 * its owner class, name and signature recorded.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class WorkMarkerFileRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "workMarkerFile",
        "workMarkerFile(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Passes the object and string through unchanged; a null result reaches callers as null.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).workMarkerFile(p1, p2)

}
