/*
 * Finds the SSID of the current Wi-Fi network and passes it to resHandler, always with true. It
 * first requests fine and coarse location through the owner's fragment; with no fragment or no
 * grant, the answer is an empty string. From API 29 it registers a one-shot callback for Wi-Fi
 * networks and reads the SSID from the reported capabilities, while a 5-second main-looper timeout
 * answers an empty quoted name. Below API 29 it reads WifiManager's connection info at once. A
 * shared AtomicBoolean lets only the first of the callback and the timeout answer and unregister.
 */
package com.evmedex.im.view.web

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.fenlenor.android.manager.PermissionManager
import java.util.concurrent.atomic.AtomicBoolean

suspend fun NewJsBridgePluginManager.wifiName(resHandler: (Boolean, String) -> Unit) {
    // A null fragment skips all of this, and the elvis at the end answers an empty string.
    owner.fragment?.let {
        // Suspends until the permission result arrives; a false result sends the page an empty,
        // unquoted string.
        val granted = PermissionManager.coRequestAllPermissions(
            it,
            Manifest.permission.ACCESS_FINE_LOCATION,
            *arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        )
        if (granted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                val connectivityManager =
                    owner.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // Only Wi-Fi transport networks match the request, so the callback fires only
                // while a Wi-Fi network is available.
                val networkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build()
                // Used only as the SSID fallback in the API 29 and 30 callback, when the transport
                // info is not a WifiInfo.
                val wifiManager =
                    owner.requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // Set by whichever answers first: the callback, or the wait for a Wi-Fi network.
                val answered = AtomicBoolean(false)
                // The callback is lateinit so that each anonymous callback can unregister itself
                // by this reference.
                lateinit var callback: ConnectivityManager.NetworkCallback
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31 the SSID is only reported to callbacks that ask for location info
                    callback = object : ConnectivityManager.NetworkCallback(
                        ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
                    ) {
                        override fun onCapabilitiesChanged(
                            network: Network,
                            networkCapabilities: NetworkCapabilities
                        ) {
                            super.onCapabilitiesChanged(network, networkCapabilities)
                            // Capabilities can change many times, so this makes every call after
                            // the first answer, including one after the timeout, return at once.
                            if (answered.getAndSet(true)) return
                            var ssid: String = (networkCapabilities.transportInfo as WifiInfo).ssid
                            // Strips any quotes before adding exactly one pair, so a reported
                            // "Home" with quotes and a bare Home both become "Home" with quotes.
                            ssid = ssid.removePrefix("\"").removeSuffix("\"")
                            resHandler(true, "\"$ssid\"")

                            connectivityManager.unregisterNetworkCallback(callback)
                        }
                    }
                } else
                    callback = object : ConnectivityManager.NetworkCallback() {
                        override fun onCapabilitiesChanged(
                            network: Network,
                            networkCapabilities: NetworkCapabilities
                        ) {
                            super.onCapabilitiesChanged(network, networkCapabilities)
                            if (answered.getAndSet(true)) return
                            // Tries the transport info first, then WifiManager's connection info,
                            // then an empty name.
                            var ssid: String = (networkCapabilities.transportInfo as? WifiInfo)?.ssid
                                ?: wifiManager.connectionInfo?.ssid ?: ""
                            // Report the SSID wrapped in exactly one pair of quotes
                            ssid = ssid.removePrefix("\"").removeSuffix("\"")
                            resHandler(true, "\"$ssid\"")

                            // One-shot: stop listening once the SSID has been reported
                            connectivityManager.unregisterNetworkCallback(callback)
                        }
                    }
                // Registered without a Handler, so the callback runs on a ConnectivityManager
                // thread while the timeout runs on the main looper, which is why the flag is
                // atomic.
                connectivityManager.registerNetworkCallback(networkRequest, callback)
                // With Wi-Fi off or not connected no callback comes: after 5 s the request ends
                // and the page gets an empty name, as below API 29 without connection info.
                Handler(Looper.getMainLooper()).postDelayed({
                    // Answers only if no callback has; setting the flag also stops a late callback
                    // from answering twice.
                    if (!answered.getAndSet(true)) {
                        connectivityManager.unregisterNetworkCallback(callback)
                        // The empty name keeps the quoted format of the callback answers.
                        resHandler(true, "\"\"")
                    }
                }, 5000)
            } else {
                // Below API 29 the SSID is read directly, and a null connection info gives an
                // empty name.
                val wm =
                    owner.requireContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                var ssid: String = wm.getConnectionInfo()?.ssid ?: ""
                ssid = ssid.removePrefix("\"").removeSuffix("\"")
                resHandler(true, "\"$ssid\"")
            }
        } else {
            // A denied permission gives an empty string without quotes, unlike the quoted empty
            // name from the timeout.
            resHandler(true, "")
        }
    } ?: resHandler(true, "")
}
