/*
 * Presents NewJsBridgePluginManager.faceByAdd on a fixed receiver as a two-argument function value
 * with its name and signature attached.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FaceByAddRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "faceByAdd",
        "faceByAdd(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Returns whatever faceByAdd returns, including null, without wrapping or converting it.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).faceByAdd(p1, p2)

}
