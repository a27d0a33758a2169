// Stand-in for the AMap map SDK's model classes (com.amap.api.maps.model: LatLng, CameraPosition); see
// com.amap.api.maps.MapView. Only the members the app calls.
package com.amap.api.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

data class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
