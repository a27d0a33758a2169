/*
 * Binds NewJsBridgePluginManager.downloadFile to a receiver so callers can invoke it through the
 * plain Function2 interface.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DownloadFileRef(Receiver:Any?)
    : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"downloadFile","downloadFile(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Throws if the receiver passed at construction was null or another type.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).downloadFile(p1, p2)

}
