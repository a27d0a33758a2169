/*
 * Binds NewJsBridgePluginManager.filePicker to a receiver so it can be stored and called as a
 * Function2.
 */
package com.evmedex.im.view.web

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FilePickerRef(Receiver:Any?) : FunctionReferenceImpl(2,Receiver,NewJsBridgePluginManager::class.java,"filePicker","filePicker(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;", 0), Function2<Any, String, Any?> {
    /**
     * Fails with a cast error unless the receiver is a non-null NewJsBridgePluginManager.
     */
    override fun invoke(p1: Any, p2: String): String?
            = (receiver as NewJsBridgePluginManager).filePicker(p1, p2)

}
