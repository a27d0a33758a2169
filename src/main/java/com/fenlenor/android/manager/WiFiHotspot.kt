/*
 * Holds a Wi-Fi network's names, signal level, encryption and connected flag.
 */
package com.fenlenor.android.manager

data class WiFiHotspot(
    val SSID: String,
    val BSSID: String,
    val capabilities: String,
    val sigLevel: Int,
    val encryptionType: EncryptionType,
    val connected: Boolean
)
