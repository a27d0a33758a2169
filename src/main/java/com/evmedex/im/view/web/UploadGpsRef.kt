/*
 * Binds NewJsBridgePluginManager.uploadGps to a receiver and exposes it through Function2 with its
 * name and JVM signature.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UploadGpsRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "uploadGps",
        "uploadGps(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Forwards both arguments in order and returns the nullable result as is.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).uploadGps(p1, p2)

}
