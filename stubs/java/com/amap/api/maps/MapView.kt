// Stand-in for the AMap 3D map SDK (com.amap.api.maps: MapView, AMap, CameraUpdate, CameraUpdateFactory). The
// served SDK renders with Android native code and its maker's tile servers; this one is a plain view that keeps the
// camera (centre and zoom) and draws no map. A drag moves the centre by the dragged distance (Web Mercator, 256
// pixels a tile at zoom 0), a tap reports the point under the finger; drags and moveCamera tell the camera
// listeners, as the map does. Only the members the app calls.
package com.amap.api.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

class CameraUpdate internal constructor(internal val change: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun zoomTo(zoom: Float) = CameraUpdate { it.copy(zoom = zoom) }
    @JvmStatic fun newLatLng(latLng: LatLng) = CameraUpdate { it.copy(target = latLng) }
}

class AMap internal constructor() {
    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition?)
        fun onCameraChangeFinish(position: CameraPosition?)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val cameraListeners = mutableListOf<OnCameraChangeListener>()

    var cameraPosition = CameraPosition(LatLng(39.908692, 116.397477), 10f)
        private set

    fun moveCamera(update: CameraUpdate) {
        val position = update.change(cameraPosition).also { cameraPosition = it }
        handler.post {
            cameraListeners.toList().forEach { it.onCameraChange(position); it.onCameraChangeFinish(position) }
        }
    }

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun removeOnMapClickListener(listener: OnMapClickListener) { clickListeners -= listener }
    fun addOnCameraChangeListener(listener: OnCameraChangeListener) { cameraListeners += listener }
    fun removeOnCameraChangeListener(listener: OnCameraChangeListener) { cameraListeners -= listener }

    internal fun click(latLng: LatLng) = clickListeners.toList().forEach { it.onMapClick(latLng) }

    /** The point shown dx, dy pixels away from the centre. */
    internal fun fromScreen(dx: Float, dy: Float): LatLng {
        val size = 256.0 * 2.0.pow(cameraPosition.zoom.toDouble())
        val target = cameraPosition.target
        val sinLat = sin(Math.toRadians(target.latitude))
        val x = (target.longitude + 180) / 360 * size + dx
        val y = (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * size + dy
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y / size)))), x / size * 360 - 180)
    }
}

class MapView(context: Context, attrs: AttributeSet?, defStyle: Int) : FrameLayout(context, attrs, defStyle) {
    val map = AMap()
    private var downX = 0f
    private var downY = 0f

    init {
        setBackgroundColor(Color.rgb(0xE6, 0xE2, 0xD6))
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle?) {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                val dy = event.y - downY
                if (hypot(dx, dy) < ViewConfiguration.get(context).scaledTouchSlop) {
                    map.click(map.fromScreen(event.x - width / 2f, event.y - height / 2f))
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLng(map.fromScreen(-dx, -dy)))
                }
            }
        }
        return true
    }
}
