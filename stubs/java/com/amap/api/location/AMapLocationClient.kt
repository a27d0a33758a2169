// Stand-in for the AMap location SDK (com.amap.api.location: AMapLocationClient, AMapLocationClientOption,
// AMapLocationListener, AMapLocation). The served SDK needs its maker's servers and Android native code; this one
// plays the device's positioning: each startLocation reports, on the main thread, the newest fix that Android's
// LocationManager has (GPS or network provider), or an error code when there is no permission or no fix.
// Only the members the app calls.
package com.amap.api.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class AMapLocation(location: Location) : Location(location) {
    /** 0 when the fix is good; 12: no location permission; 13: no fix. */
    var errorCode = 0
    var address: String = ""
}

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}

class AMapLocationClientOption {
    enum class AMapLocationPurpose { SignIn, Transport, Sport }
    enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    var locationPurpose: AMapLocationPurpose? = null
    var locationMode = AMapLocationMode.Hight_Accuracy
    var isOnceLocation = false
    var isOnceLocationLatest = false
    var isMockEnable = true
    var isNeedAddress = true
    var httpTimeOut = 30000L
}

class AMapLocationClient(context: Context) {
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<AMapLocationListener>()
    private var option = AMapLocationClientOption()
    private val locate = Runnable {
        // The device: the process's application, which on a phone is the given context's; a test run keeps one
        // client for several applications, one after the other.
        val context = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context? ?: context
        val permitted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val manager = context.getSystemService(LocationManager::class.java)
        val fix = if (!permitted) null else listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        val location = AMapLocation(fix ?: Location("lbs")).apply { errorCode = if (!permitted) 12 else if (fix == null) 13 else 0 }
        listeners.toList().forEach { it.onLocationChanged(location) }
    }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun setLocationListener(listener: AMapLocationListener) {
        listeners += listener
    }

    fun unRegisterLocationListener(listener: AMapLocationListener) {
        listeners -= listener
    }

    /** A one-shot request reports once; the app sets no other kind. */
    fun startLocation() {
        handler.post(locate)
    }

    fun stopLocation() {
        handler.removeCallbacks(locate)
    }

    /** Ends the location help given to a WebView page; the stand-in gives none. */
    fun stopAssistantLocation() {}

    companion object {
        @JvmStatic fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {}
        @JvmStatic fun updatePrivacyAgree(context: Context, isAgree: Boolean) {}
        @JvmStatic fun setApiKey(key: String?) {}
    }
}
