/*
 * Requests the manager's permissions, then opens LocationActivity for a result and reports the
 * chosen address string through the handler. The handler gets false with an empty string when
 * permission is refused or the result fails. It gets true only when a non-null "result" extra
 * comes back.
 */
package com.evmedex.im.view.web

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.router.Router
import com.fenlenor.util.Utils
import com.evmedex.im.helper.getJsonValue
import com.evmedex.im.view.map.LocationActivity
import org.json.JSONObject

suspend fun addressChooseLocation(manager: NewJsBridgePluginManager, obj: Any?, handler: ((Boolean, String?) -> Unit), activity: FragmentActivity) {
    val granted =
            PermissionManager.coRequestAllPermissions(activity,"请授予应用定位权限,以便正常使用地图功能",*manager.permissions)
    // If permission is refused, a message is shown and the handler reports false.
    if (!granted) {
        Utils.showMsg("获取定位相关权限失败")
        handler.invoke(false, "")
        return
    }
    Router.on(LocationActivity::class).apply {
        // Coordinates are passed only when both latitude and longitude parse as doubles; otherwise
        // the activity starts without any preset position.
        if (obj is JSONObject) {
            obj.getJsonValue("latitude") { json, key -> json.getDouble(key) }?.let {lat->
                obj.getJsonValue("longitude") { json, key -> json.getDouble(key) }?.let { lon->
                    this.with("latitude",lat).with("longitude",lon)
                }
            }

        }
    }.coStartForResult(activity).apply {
        if (this.isSuccess){
            this.getOrNull()?.extras?.getString("result").let {
                handler.invoke(it != null,it)
            }
        }else{
            handler.invoke(false, "")
        }
    }
}
