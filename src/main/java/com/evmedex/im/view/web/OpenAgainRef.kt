package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same open binding as OpenRef; both forward the two arguments
 * unchanged.
 */
internal class OpenAgainRef(Receiver: Any?) : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"open","open(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).open(p1 , p2)

}
