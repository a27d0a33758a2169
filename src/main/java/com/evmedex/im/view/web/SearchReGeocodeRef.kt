/*
 * Exposes NewJsBridgePluginManager.searchReGeocode, bound to one receiver, as a Function2 value
 * with its owner, name and signature kept.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchReGeocodeRef(Receiver:Any?)
    : FunctionReferenceImpl(2, Receiver, NewJsBridgePluginManager::class.java, "searchReGeocode", "searchReGeocode(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0),Function2<Any, String, Any?>{
    /**
     * Throws a cast error unless the receiver is a non-null NewJsBridgePluginManager; otherwise
     * forwards both arguments.
     */
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).searchReGeocode(p1, p2)

}
