/*
 * Turns NewJsBridgePluginManager.getAppInfo on a stored receiver into a Function2 value, recording
 * arity 2, name and JVM signature.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GetAppInfoRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "getAppInfo",
        "getAppInfo(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Passes both arguments straight through; a null result reaches the caller as null.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).getAppInfo(p1, p2)

}
