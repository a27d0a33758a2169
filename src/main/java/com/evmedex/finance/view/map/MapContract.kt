package com.evmedex.finance.view.map

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.fenlenor.android.mvi.event.Event
import com.evmedex.im.view.map.Location

interface MapContract {

    /**
     * The result list (the current location first), the chosen location and the last searched key.
     */
    data class ViewState(
        val datas: ArrayList<Location> = arrayListOf(),
        val currentLoc: Location? = null,
        val key: String = ""
    )

    interface ViewEvent : Event {
        object SaveLoc : ViewEvent
        data class SearchBtnClick(val key: String) : ViewEvent
        data class SearchKeyChanged(val key: String) : ViewEvent
        data class OnLocationClick(val index: Int, val loc: Location) : ViewEvent
        data class OnMapMove(val position: CameraPosition?) : ViewEvent
        data class OnMapClick(val latLng: LatLng) : ViewEvent
    }
}
