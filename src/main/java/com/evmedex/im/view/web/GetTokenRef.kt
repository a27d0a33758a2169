/*
 * Binds NewJsBridgePluginManager.getToken to a receiver so callers can invoke it through
 * Function2.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GetTokenRef(Receiver:Any?) : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"getToken","getToken(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Casts the receiver on each call and forwards both arguments unchanged.
     */
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).getToken(p1, p2)

}
