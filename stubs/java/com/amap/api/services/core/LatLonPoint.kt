// Stand-in for the AMap search SDK (com.amap.api.services: core, geocoder, poisearch). The served SDK asks its
// maker's servers; this one asks the stand-in server (stubs/java/stubserver/Places.kt) at the base URL of the app's
// setting, the system property evmedex.server (see Constants), and answers on the main thread as the SDK does.
// Only the members the app calls.
package com.amap.api.services.core

import android.os.Handler
import android.os.Looper
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class LatLonPoint(val latitude: Double, val longitude: Double)

class PoiItem(json: JSONObject) {
    val title: String = json.optString("name")
    val snippet: String = json.optString("address")
    val latLonPoint = LatLonPoint(json.getDouble("latitude"), json.getDouble("longitude"))
    val provinceName: String = json.optString("province")
    val cityName: String = json.optString("city")
    val adCode: String = json.optString("adCode")
    val businessArea: String = json.optString("businessArea")
}

/** The way of the search stand-ins to the stand-in server. Result codes: 1000 success, 1900 failure. */
object SearchServer {
    const val SUCCESS = 1000
    const val FAILURE = 1900
    private val handler = Handler(Looper.getMainLooper())

    /** GET /amap/<path>?<query> on a background thread; the JSON answer (null on failure) goes to [answer] on the main thread. */
    fun get(path: String, query: Map<String, Any>, answer: (JSONObject?) -> Unit) {
        Thread {
            val json = runCatching {
                val base = System.getProperty("evmedex.server")?.trimEnd('/') ?: error("evmedex.server is not set")
                val params = query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
                JSONObject(URL("$base/amap/$path?$params").readText()).takeIf { it.optString("status") == "1" }
            }.getOrNull()
            handler.post { answer(json) }
        }.start()
    }
}
