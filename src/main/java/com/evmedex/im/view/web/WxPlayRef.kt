/*
 * Turns NewJsBridgePluginManager.wxPlay on a stored receiver into a Function2 taking any object
 * and a string.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class WxPlayRef(Receiver:Any?)
    : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java, "wxPlay", "wxPlay(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Casts the receiver on each call and returns wxPlay's nullable string unchanged.
     */
    override fun invoke(p1: Any, p2: String): String? =
            (receiver as NewJsBridgePluginManager).wxPlay(p1, p2)

}
