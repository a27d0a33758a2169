package com.evmedex.im.view.web

import com.evmedex.im.location.LocationHelper
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun CoroutineScope.getLocation(
        manager: NewJsBridgePluginManager,
        resHandler: (Boolean, String) -> Unit
) {
    runCatching {

        val jssonObj = JSONObject()
        val enable = LocationHelper.gpsEnable()
        jssonObj.put("gpsEnabled", enable)
        if (!enable) {
            jssonObj.put("latitude", 0)
            jssonObj.put("longitude", 0)
            resHandler(true, jssonObj.toString())
            return
        }

        val context=manager.owner.requireContext()

        val loc = LocationHelper.getAMapLocation(context)

        if (loc is LocationHelper.Location.Success) {
            jssonObj.put("latitude", loc.latitude)
            jssonObj.put("longitude", loc.longitude)
            jssonObj.put("provider", loc.provider)
            jssonObj.put("address", loc.address)
            resHandler(true, jssonObj.toString())
        } else {
            resHandler(false, "获取定位权限失败，请在设置中打开定位权限。")
        }
    }.onFailure {
        resHandler(false, it.toString())
    }
}
