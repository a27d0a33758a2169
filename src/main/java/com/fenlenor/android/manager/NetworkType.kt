/*
 * Connection kinds: all except WIFI and NONE count as mobile, and all except NONE count as
 * connected.
 */
package com.fenlenor.android.manager

enum class NetworkType{

    WIFI,
    MOBILE_2G,
    MOBILE_3G,
    MOBILE_4G,
    NONE,
    MOBILE_UNKNOWN;

    val isMobile: Boolean
        get() = this in arrayOf(MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_UNKNOWN)

    val isConnected: Boolean
        get() = this != NONE

}
