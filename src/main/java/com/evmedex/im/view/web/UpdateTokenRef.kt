/*
 * Wraps NewJsBridgePluginManager.updateToken as a Function2 bound to one receiver, taking any
 * object and a string.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateTokenRef(Receiver:Any?) : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"updateToken", "updateToken(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * The receiver is cast on each call, so a wrong type surfaces only here.
     */
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).updateToken(p1, p2)

}
