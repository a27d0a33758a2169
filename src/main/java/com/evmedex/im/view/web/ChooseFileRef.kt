/*
 * Exposes NewJsBridgePluginManager.chooseFile as a bound Function2 whose name, owner and signature
 * are kept in the FunctionReferenceImpl base.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ChooseFileRef(Receiver:Any?)
    :FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"chooseFile","chooseFile(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;", 0), Function2<Any, String, Any?> {
    override fun invoke(p1: Any, p2: String): String? {
        // The receiver is cast on every call, so a wrong receiver type fails here, not at
        // construction.
        return (receiver as NewJsBridgePluginManager).chooseFile(p1, p2)
    }

}
