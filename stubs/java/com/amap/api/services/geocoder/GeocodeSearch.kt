// Stand-in for the AMap search SDK's reverse geocoding (com.amap.api.services.geocoder); see
// com.amap.api.services.core.SearchServer. Only the members the app calls.
package com.amap.api.services.geocoder

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.SearchServer
import org.json.JSONObject

class RegeocodeQuery(val point: LatLonPoint, val radius: Float, val latLonType: String)

class RegeocodeAddress(json: JSONObject) {
    val province: String = json.optString("province")
    val city: String = json.optString("city")
    val cityCode: String = json.optString("cityCode")
    val adCode: String = json.optString("adCode")
    val district: String = json.optString("district")
    val towncode: String = json.optString("towncode")
    val township: String = json.optString("township")
    val neighborhood: String = json.optString("neighborhood")
    val building: String = json.optString("building")
    val country: String = json.optString("country")
    val formatAddress: String = json.optString("formatAddress")
}

class RegeocodeResult(val regeocodeQuery: RegeocodeQuery, val regeocodeAddress: RegeocodeAddress)

class GeocodeResult

class GeocodeSearch(context: Context) {
    interface OnGeocodeSearchListener {
        fun onRegeocodeSearched(result: RegeocodeResult?, code: Int)
        fun onGeocodeSearched(result: GeocodeResult?, code: Int)
    }

    private var listener: OnGeocodeSearchListener? = null

    fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) {
        this.listener = listener
    }

    /** The address of the point: the nearest place the server knows, named when it is within the radius. */
    fun getFromLocationAsyn(query: RegeocodeQuery) {
        val params = mapOf("latitude" to query.point.latitude, "longitude" to query.point.longitude, "radius" to query.radius)
        SearchServer.get("regeo", params) { json ->
            val address = json?.optJSONObject("regeocode")?.let(::RegeocodeAddress)
            listener?.onRegeocodeSearched(address?.let { RegeocodeResult(query, it) }, if (address != null) SearchServer.SUCCESS else SearchServer.FAILURE)
        }
    }

    companion object {
        const val AMAP = "autonavi"
    }
}
