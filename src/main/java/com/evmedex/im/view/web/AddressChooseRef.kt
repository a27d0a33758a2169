/*
 * Wraps NewJsBridgePluginManager.addressChoose as a two-argument function value bound to one
 * stored receiver, with its name and JVM signature recorded.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AddressChooseRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "addressChoose","addressChoose(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * The cast throws unless the bound receiver is a non-null NewJsBridgePluginManager.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).addressChoose(p1, p2)

}
