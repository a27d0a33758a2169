/*
 * Binds NewJsBridgePluginManager.qxAuth to a stored receiver and exposes it through the Function2
 * interface.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class QxAuthRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "qxAuth", "qxAuth(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Forwards both arguments in order; a wrong receiver type fails here.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).qxAuth(p1, p2)

}
