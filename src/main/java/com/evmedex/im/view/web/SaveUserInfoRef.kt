/*
 * Turns NewJsBridgePluginManager.saveUserInfo on a given receiver into a two-argument function
 * value carrying its name and signature.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SaveUserInfoRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "saveUserInfo", "saveUserInfo(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Casts the receiver on every call, so construction itself never checks its type.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).saveUserInfo(p1, p2)

}
