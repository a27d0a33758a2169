/*
 * Reads a JSON array field into a string list, giving null when the key is missing or its value is
 * not an array.
 */
package com.fenlenor.extensions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Json数组转List
 */
fun JSONObject.getArray2List(key: String): List<String>? {
    return try {
        val jsonArray: JSONArray? = optJSONArray(key)
        if (jsonArray != null) {
            val list = arrayListOf<String>()
            for (i in 0 until jsonArray.length()) {
                list.add(jsonArray.getString(i))
            }
            list
        } else null
    } catch (e: Throwable) {
        // Any read failure gives null, never a partial list.
        null
    }
}
