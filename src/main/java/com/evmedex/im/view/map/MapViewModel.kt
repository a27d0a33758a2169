/*
 * Lets the user pick a map location, and returns the chosen location as JSON when the screen
 * finishes. A starting point comes from caller coordinates or from the device's location, and map
 * moves, map clicks and typed searches can all replace it. Every coordinate change goes through
 * setCurrentLoc, which turns the point into an address in the background. Each update writes a new
 * currentLoc together with a list reordered by changePoiListOrder, so the selected entry appears
 * first.
 */
package com.evmedex.im.view.map

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fenlenor.android.mvi.CommonViewEffect
import com.fenlenor.android.mvi.event.EventProcessor
import com.fenlenor.util.ContextHolder
import com.google.gson.Gson
import com.evmedex.finance.view.map.MapContract.ViewEvent
import com.evmedex.finance.view.map.MapContract.ViewState
import com.evmedex.im.location.LocationHelper
import com.evmedex.im.view.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Takes UI events through processEvent and publishes every result as a copied ViewState, never by
 * changing it in place.
 */
class MapViewModel : BaseViewModel<ViewState>(ViewState()), EventProcessor<ViewEvent> {

    fun initMap(latitude: String?, longitude: String?) {
        // If a string is null or not a number, such as "abc", the value becomes null and the
        // device location is used instead.
        val lat = latitude?.toDoubleOrNull()
        val lng = longitude?.toDoubleOrNull()
        if (lat != null && lng != null) {
            setCurrentLoc(lat, lng)
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                val context: Context = ContextHolder.get()
                // Any result other than Success is ignored, so the map stays without a selection.
                when (val location = LocationHelper.getAMapLocation(context)) {
                    is LocationHelper.Location.Success -> setCurrentLoc(
                        location.latitude,
                        location.longitude
                    )
                    else -> Unit
                }
            }
        }
    }

    override fun processEvent(event: ViewEvent) {
        when (event) {
            is ViewEvent.SaveLoc -> {
                this.viewModelScope.launch {
                    val loc = viewState.currentLoc
                    if (loc != null) {
                        // The result is put under the "result" key as Gson JSON; when nothing is
                        // selected, a toast is shown and the screen stays open.
                        setViewEffect(
                            CommonViewEffect.FinishEffect(Bundle().also {
                                it.putString("result", Gson().toJson(loc))
                            })
                        )
                    } else {
                        showToast("请选择位置")
                    }
                }
            }
            is ViewEvent.SearchBtnClick -> {
                // An explicit search uses the default throttle and shows a loading indicator.
                // Typing waits for an 800 ms throttle and shows no indicator.
                this.throttle {
                    searchLoc(event.key, true)
                }
            }
            is ViewEvent.SearchKeyChanged -> {
                this.throttle(800) {
                    searchLoc(event.key)
                }
            }
            is ViewEvent.OnLocationClick -> {
                // 当前已选定location相同
                if (viewState.currentLoc?.matchLatLng(event.loc.latitude, event.loc.longitude, event.loc.address) == true) {
                    return
                }
                // The tapped entry is moved to the front of the current list and also becomes the
                // selection.
                viewState = viewState.copy(
                    changePoiListOrder(event.loc, viewState.datas),
                    currentLoc = event.loc
                )
            }
            is ViewEvent.OnMapMove -> {
                this.throttle(500) {
                    // A null camera position is skipped, so no lookup is started.
                    event.position?.let {
                        setCurrentLoc(it.target.latitude, it.target.longitude)
                    }
                }
            }
            is ViewEvent.OnMapClick -> {
                // 设置点击的地址
                this.throttle {
                    setCurrentLoc(event.latLng.latitude, event.latLng.longitude)
                }
            }
        }
    }

    /**
     * 根据经纬度获取地址
     */
    fun setCurrentLoc(latitude: Double, longitude: Double) {
        // 当前已选定location相同
        if (viewState.currentLoc?.matchLatLng(latitude, longitude) == true) return

        // 当前已选定location与目标经纬度相同
        viewState.currentLoc?.let {
            // This second check treats points within 0.000001 degrees on each axis as the same.
            // For example, 30.0000005 against 30.000001 differs by 0.0000005, so no lookup runs.
            if (abs(it.latitude - latitude) <= 0.000001 && abs(it.longitude - longitude) <= 0.000001) {
                return
            }
        }

        viewModelScope.launch {
            // A null lookup result leaves the state unchanged.
            val result = LocationHelper.searchReGeocode(latitude, longitude)
            result?.let {
                val address = it.getString("formatAddress")
                val adCode = it.getString("adCode")
                // Joins the province, city and district with underscores, giving a value shaped
                // like "P_C_D".
                val bArea = "${it.getString("provinceName")}_${it.getString("cityName")}_${
                    it.getString("districtName")
                }"

                val loc = Location(
                    title = "当前位置",
                    address = address,
                    latitude = latitude,
                    longitude = longitude,
                    adCode = adCode,
                    simpleAddress = bArea
                )
                viewState = viewState.copy(
                    changePoiListOrder(loc, viewState.datas),
                    currentLoc = loc
                )
            }
        }
    }

    private fun searchLoc(key: String, isShowLoading: Boolean = false) {
        // An empty key does nothing, so clearing the search box keeps the previous results.
        if (key.isNotEmpty()) {
            launch(isShowLoading) {
                val result = LocationHelper.searchPoi(key)
                if (result != null) {
                    val ds = ArrayList<Location>()
                    result.forEach {
                        ds.add(
                            Location(
                                title = it.title,
                                address = it.provinceName + it.cityName + it.snippet,
                                latitude = it.latLonPoint.latitude,
                                longitude = it.latLonPoint.longitude,
                                adCode = it.adCode,
                                simpleAddress = it.provinceName + "_" + it.cityName + "_" + it.businessArea
                            )
                        )
                    }
                    // The first search hit becomes the selection. The ordered list, that hit and
                    // the key are passed by position to copy.
                    if (ds.isNotEmpty()) {
                        val defLoc = ds[0]
                        viewState = viewState.copy(
                            changePoiListOrder(
                                defLoc,
                                ds
                            ),
                            defLoc,
                            key
                        )
                    }
                }
            }
        }

    }

    /**
     * Reorders the given list in place and returns it. With [A, B, C] and a location that matches
     * B, the result is [B, A, C]. With no match, or with an empty or null list, a new list holding
     * only the location is returned. A null location gives an empty list.
     */
    fun changePoiListOrder(
        location: Location?,
        locationList: ArrayList<Location>?
    ): ArrayList<Location> {
        location ?: return arrayListOf()
        if (!locationList.isNullOrEmpty()) {
            // 如果当前位置在列表中存在，则移动到最前面
            val contain =
                locationList.firstOrNull { it.matchLatLng(location.latitude, location.longitude, location.address) }
            contain?.let {
                locationList.remove(contain)
                locationList.add(0, contain)
                return locationList
            }
        }
        // When there is no match, the other entries are dropped and not kept behind the location.
        return arrayListOf(location)
    }
}
