/*
 * Wraps NewJsBridgePluginManager.closeWebView, bound to one receiver, as a Function2 that carries
 * the method's name and JVM signature.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseWebViewRef(Receiver:Any?) : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"closeWebView","closeWebView(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0), Function2<Any, String, Any?> {
    override fun invoke(p1: Any, p2: String): String? {
        // Forwards both arguments in order; nothing is checked or transformed before the call.
        return (receiver as NewJsBridgePluginManager).closeWebView(p1,p2)
    }

}
