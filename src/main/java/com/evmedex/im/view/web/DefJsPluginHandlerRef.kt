/*
 * Adapts a NewJsBridgePluginManager into a three-argument function that forwards each call to its
 * defJsPluginHandler.
 */
package com.evmedex.im.view.web

class DefJsPluginHandlerRef(private val receiver: NewJsBridgePluginManager) : Function3<String, Any?, String?, String?> {
  override operator fun invoke(p1: String, p2: Any?, p3: String?): String? = receiver.defJsPluginHandler(p1, p2, p3)
}
