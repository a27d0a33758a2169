/*
 * Exposes NewJsBridgePluginManager.fileContent, bound to one receiver, as a two-argument function
 * value with name and signature metadata.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FileContentRef(Receiver:Any?) : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"fileContent","fileContent(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0), Function2<Any, String, Any?> {
    /**
     * Forwards the object and string arguments unchanged and returns the nullable string result.
     */
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).fileContent(p1, p2)

}
