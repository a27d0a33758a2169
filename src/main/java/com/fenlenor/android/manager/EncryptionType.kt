package com.fenlenor.android.manager

/**
 * The security of a Wi-Fi hotspot, as read from its capabilities.
 */
enum class EncryptionType {
    WPA,
    WPA2,
    WEP,
    UNKNOWN
}
