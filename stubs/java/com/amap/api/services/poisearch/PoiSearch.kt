// Stand-in for the AMap search SDK's place search (com.amap.api.services.poisearch); see
// com.amap.api.services.core.SearchServer. Only the members the app calls.
package com.amap.api.services.poisearch

import android.content.Context
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.SearchServer

class PoiResult(val pois: ArrayList<PoiItem>)

class PoiSearch(context: Context, private val query: Query) {
    /** city: a city name, city code or adcode; empty searches everywhere. Pages count from 1. */
    class Query(val queryString: String, val category: String, val city: String) {
        var pageSize = 20
        var pageNum = 1
    }

    interface OnPoiSearchListener {
        fun onPoiSearched(result: PoiResult?, code: Int)
        fun onPoiItemSearched(item: PoiItem?, code: Int)
    }

    private var listener: OnPoiSearchListener? = null

    fun setOnPoiSearchListener(listener: OnPoiSearchListener?) {
        this.listener = listener
    }

    /** The places whose name or address holds the keyword, one page of them. */
    fun searchPOIAsyn() {
        val params = mapOf("keyword" to query.queryString, "city" to query.city, "pageSize" to query.pageSize, "pageNum" to query.pageNum)
        SearchServer.get("poi", params) { json ->
            val pois = json?.optJSONArray("pois")?.let { array -> ArrayList((0 until array.length()).map { PoiItem(array.getJSONObject(it)) }) }
            listener?.onPoiSearched(pois?.let(::PoiResult), if (pois != null) SearchServer.SUCCESS else SearchServer.FAILURE)
        }
    }
}
