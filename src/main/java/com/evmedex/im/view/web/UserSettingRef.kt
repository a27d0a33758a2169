/*
 * Exposes NewJsBridgePluginManager.userSetting on a fixed receiver as a two-argument function
 * value carrying name and signature.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UserSettingRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "userSetting",
        "userSetting(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Throws unless the bound receiver is a non-null NewJsBridgePluginManager instance.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).userSetting(p1, p2)

}
