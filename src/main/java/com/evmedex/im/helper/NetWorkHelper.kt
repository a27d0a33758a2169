/*
 * Turns default-network callbacks into NETWORK_ENABLE events on the event bus, posting false when
 * the network goes and true when it comes back. register and unRegister check a flag, so the
 * single shared callback is added or removed only once for each pairing.
 */
package com.evmedex.im.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.fenlenor.util.ContextHolder

/**
 * 整合网络状态相关功能
 */
object NetWorkHelper {

    private var isRegister = false

    private fun getManager(): ConnectivityManager? = ContextHolder.get().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val defCallback = object : ConnectivityManager.NetworkCallback() {

        // Starts at -1, so the first onAvailable posts nothing; only a return from the lost state
        // 0 posts true.
        private var state = -1 // 0 null 1 有网络

        override fun onLost(network: Network) {
            super.onLost(network)
            // Skips when already marked lost, so several losses in a row post one false event.
            if (state == 0) return
            state = 0
            EventBusHelper.post(EventMessage(EVENT_TAG.NETWORK_ENABLE, false))
        }

        override fun onUnavailable() {
            super.onUnavailable()
            if (state == 0) return
            state = 0
            EventBusHelper.post(EventMessage(EVENT_TAG.NETWORK_ENABLE, false))
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            if (state == 0) {
                state = 1
                EventBusHelper.post(EventMessage(EVENT_TAG.NETWORK_ENABLE, true))
            }
        }
    }

    fun register() {
        if (!isRegister) {
            getManager()?.registerDefaultNetworkCallback(defCallback)
            isRegister = true
        }
    }

    fun unRegister() {
        if (isRegister) {
            getManager()?.unregisterNetworkCallback(defCallback)
            isRegister = false
        }
    }
}
