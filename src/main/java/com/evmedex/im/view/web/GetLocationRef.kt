/*
 * Adapts a NewJsBridgePluginManager into a two-argument function that forwards each call to
 * getLocation.
 */
package com.evmedex.im.view.web

class GetLocationRef(private val receiver: NewJsBridgePluginManager) : Function2<Any?, String?, String?> {
  override operator fun invoke(p1: Any?, p2: String?): String? = receiver.getLocation(p1, p2)
}
