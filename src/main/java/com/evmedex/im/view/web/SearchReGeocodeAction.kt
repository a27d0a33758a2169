/*
 * Shows the helper's loading dialog, reads latitude and longitude from args, looks up an address
 * for them on the IO dispatcher, and passes it to handler. Success means the address is non-null.
 * The helper is held weakly, so each dialog call is skipped once it has been collected.
 */
package com.evmedex.im.view.web

import com.evmedex.im.helper.getJsonValue
import com.evmedex.im.location.LocationHelper

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SearchReGeocodeAction(
        private val fg:WeakReference<WebHelper>,
        private val args:Any?,
        private val handler:(success:Boolean,result:String?)->Unit
) {operator suspend fun invoke() {

            fg.get()?.showLoadingDialog()

            (args as? JSONObject)?.run {
                //1、获取latitude、longitude
                val latitude = getJsonValue("latitude") { json, key -> json.getDouble(key) }
                val longitude = getJsonValue("longitude") { json, key -> json.getDouble(key) }

                //2、获取地址：
                val address = withContext(Dispatchers.IO) {
                    // A null lookup result stays null, which handler then receives as a failure.
                    LocationHelper.searchReGeocode(latitude, longitude)?.toString()
                }
                //3、返回结果
                handler(address != null, address)
            }
            fg.get()?.dismissLoadingDialog()

        }
    }
