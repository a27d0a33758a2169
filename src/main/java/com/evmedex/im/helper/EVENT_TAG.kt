/*
 * Constant tag strings for message, message-ID, logout and network-available events.
 */
package com.evmedex.im.helper

object EVENT_TAG {
    const val MSG = "MSG"
    const val MSGID = "MSGID"

    const val LOGOUT = "logout"

    //网络可用
    const val NETWORK_ENABLE = "NetworkEnable"
}
