/*
 * Adapts a NewJsBridgePluginManager into a two-argument function that forwards each call to
 * getWifiName.
 */
package com.evmedex.im.view.web

class GetWifiNameRef(private val receiver: NewJsBridgePluginManager) : Function2<Any?, String?, String?> {
  override operator fun invoke(p1: Any?, p2: String?): String? = receiver.getWifiName(p1, p2)
}
