/*
 * Turns NewJsBridgePluginManager.soundRecord on a stored receiver into a two-argument function
 * value with name and signature metadata.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SoundRecordRef(Receiver:Any?)
    : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"soundRecord","soundRecord(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;",0), Function2<Any, String, Any?> {
    /**
     * Narrows the declared Any? result to String?; both arguments pass through unchanged.
     */
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).soundRecord(p1, p2)

}
