/*
 * Network callback that reports the current Wi-Fi SSID once through resHandler, then unregisters
 * itself using the shared callback reference.
 */
package com.evmedex.im.view.web

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import kotlin.jvm.internal.Ref

/**
 * FLAG_INCLUDE_LOCATION_INFO lets transportInfo carry location-sensitive fields such as the SSID.
 */
class WifiNameCallback(
    val resHandler: (Boolean, String) -> Unit,
    val mgr: ConnectivityManager,
    val callback: Ref.ObjectRef<ConnectivityManager.NetworkCallback>
) : ConnectivityManager.NetworkCallback(FLAG_INCLUDE_LOCATION_INFO) {
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        val wifiInfo = networkCapabilities.transportInfo as WifiInfo
        // Quotes are stripped and then added back, so both "Home" and Home come out as "Home".
        resHandler(true, "\"" + wifiInfo.ssid.removePrefix("\"").removeSuffix("\"") + "\"")
        // the callback is registered elsewhere and must be set before any capability change arrives
        mgr.unregisterNetworkCallback(
            callback.element
                ?: throw UninitializedPropertyAccessException("lateinit property callback has not been initialized")
        )
    }
}
