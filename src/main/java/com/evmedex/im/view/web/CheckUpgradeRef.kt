/*
 * Binds NewJsBridgePluginManager.checkUpgrade to a receiver so it can be passed around as a
 * Function2 taking any object and a string.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CheckUpgradeRef(Receiver: Any?)
    : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"checkUpgrade","checkUpgrade(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0), Function2<Any, String, Any?> {
    /**
     * Both arguments go through unchanged, and a null result is returned as null.
     */
    override fun invoke(p1: Any, p2: String): String? = (receiver as NewJsBridgePluginManager).checkUpgrade(p1, p2)

}
