/*
 * Wraps receiver.uploadObs as a two-argument function object, forwarding both arguments unchanged.
 */
package com.evmedex.im.view.web

class RegistPluginUploadObs(val receiver: NewJsBridgePluginManager) : (Any?, String) -> String? {
    override fun invoke(p1: Any?, p2: String) = receiver.uploadObs(p1, p2)
}
