/*
 * Wraps NewJsBridgePluginManager.scanCode as a receiver-bound Function2 whose metadata records
 * arity 2 and JVM signature.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanCodeRef(Receiver:Any?) : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"scanCode","scanCode(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0), Function2<Any, String, Any?> {
    /**
     * Passes both arguments through and returns the nullable string result.
     */
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).scanCode(p1, p2)

}
