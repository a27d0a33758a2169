/*
 * Builds a JSON object with gpsEnabled and, when GPS is on, the coordinates, provider and address
 * from LocationHelper, then hands it to resHandler as a string.
 */
package com.evmedex.im.view.web

import com.evmedex.im.location.LocationHelper
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun CoroutineScope.getLocation(
        manager: NewJsBridgePluginManager,
        resHandler: (Boolean, String) -> Unit
) {
    runCatching {

        val result = JSONObject()
        val enable = LocationHelper.gpsEnable()
        result.put("gpsEnabled", enable)
        // With GPS off the call still succeeds, with latitude and longitude 0, so callers must
        // check gpsEnabled. The return leaves getLocation itself because runCatching is inline.
        if (!enable) {
            result.put("latitude", 0)
            result.put("longitude", 0)
            resHandler(true, result.toString())
            return
        }

        val context=manager.owner.requireContext()

        val loc = LocationHelper.getAMapLocation(context)

        if (loc is LocationHelper.Location.Success) {
            result.put("latitude", loc.latitude)
            result.put("longitude", loc.longitude)
            result.put("provider", loc.provider)
            result.put("address", loc.address)
            resHandler(true, result.toString())
        } else {
            resHandler(false, "获取定位权限失败，请在设置中打开定位权限。")
        }
    }.onFailure {
        resHandler(false, it.toString())
    }
}
