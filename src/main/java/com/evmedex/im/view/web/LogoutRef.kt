/*
 * Exposes NewJsBridgePluginManager.logout on a fixed receiver as a two-argument function value
 * with name and signature.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LogoutRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "logout", "logout(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0), Function2<Any, String, Any?> {
    /**
     * Throws unless the bound receiver is a non-null NewJsBridgePluginManager.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).logout(p1, p2)

}
