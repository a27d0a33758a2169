/*
 * Binds NewJsBridgePluginManager.share to a receiver so it can be passed around and called as a
 * Function2.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShareRef(Receiver :Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "share", "share(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Returns share's result unchanged, including null, without wrapping it.
     */
    override fun invoke(p1: Any, p2: String): String? =
            (receiver as NewJsBridgePluginManager).share(p1, p2)

}
