/*
 * Holds the data for one map location, and matchLatLng compares it with a given point.
 */
package com.evmedex.im.view.map

data class Location(
    var title: String,
    var address: String,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var adCode: String = "",
    var simpleAddress: String = ""
) {

    fun matchLatLng(lat: Double, lng: Double, address: String? = null): Boolean {
        // Coordinates must match exactly; a null or empty address skips the address check.
        return latitude == lat && longitude == lng && (address.isNullOrEmpty() || this.address == address)
    }
}
