/*
 * Wraps NewJsBridgePluginManager.faceByMonitor as a receiver-bound Function2 taking an arbitrary
 * object and a string.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FaceByMonitorRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "faceByMonitor",
        "faceByMonitor(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * The receiver is cast to NewJsBridgePluginManager on each call, so construction accepts any
     * value.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).faceByMonitor(p1, p2)

}
