/*
 * Wraps the AMap location and search SDK in suspend functions for one-shot positioning, reverse
 * geocoding and POI keyword search. Each function turns an SDK callback listener into a coroutine
 * result with suspendCancellableCoroutine. getAMapLocation checks or requests the two location
 * permissions, finding a ComponentActivity to ask from if needed, and then runs runAMapLocation on
 * the IO dispatcher. runAMapLocation uses one lazily built client and one ControlledRunner that
 * all callers share. Results come back as the sealed Location type, a JSONObject of address
 * fields, or a list of POIs.
 */
package com.evmedex.im.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.fenlenor.android.Disposable
import com.fenlenor.android.helper.ToastHelper
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.coroutines.ControlledRunner
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.Utils
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LocationHelper {

    /**
     * Both coarse and fine location are checked and requested together, so having only one of them
     * still leads to a permission request.
     */
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )

    /**
     * Built on first access from the application context held by ContextHolder; the API key is
     * read from the manifest meta-data entry before the client exists.
     */
    val aMapLocationClient by lazy {
        val context = ContextHolder.get()
        // The privacy show and agree flags are set before the client is constructed below.
        AMapLocationClient.updatePrivacyShow(context, true, true)
        AMapLocationClient.updatePrivacyAgree(context, true)
        val packageManager = context.packageManager
        val applicationInfo = packageManager.getApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA,
        )
        val apiKey = applicationInfo.metaData.getString("com.amap.api.v2.apikey")
        AMapLocationClient.setApiKey(apiKey)

        // runAMapLocation sets a fresh option before every start, so these values apply only until
        // the first run replaces them.
        AMapLocationClient(context).also {
            val clientOption = AMapLocationClientOption().apply {
                locationPurpose = AMapLocationClientOption.AMapLocationPurpose.Sport
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                isOnceLocation = true
                isOnceLocationLatest = true
                isMockEnable = false
                isNeedAddress = false
            }
            it.setLocationOption(clientOption)
        }
    }

    /**
     * Every runAMapLocation call goes through this runner with joinPreviousOrRun.
     */
    private val runner = ControlledRunner<Location>()

    /**
     * Suspends until the reverse-geocode listener fires; resumes with null without searching when
     * either coordinate is null or no top activity is present.
     */
    suspend fun searchReGeocode(latitude: Double?, longitude: Double?): JSONObject? {
        return suspendCancellableCoroutine { block ->
            if (latitude != null && longitude != null) {
                // The search is built from the current top activity rather than the application
                // context, and the privacy flags are set again for that activity.
                val topActivity = LifecycleManager.topActivity
                if (topActivity.isPresent) {
                    val activity = topActivity.get()
                    AMapLocationClient.updatePrivacyShow(activity, true, true)
                    AMapLocationClient.updatePrivacyAgree(activity, true)
                    val geocodeSearch = GeocodeSearch(activity)
                    geocodeSearch.setOnGeocodeSearchListener(GeocodeSearchListener {
                        block.resume(it)
                    })
                    val latLonPoint = LatLonPoint(latitude, longitude)
                    // The query uses a radius of 200 around the point, with AMap coordinates.
                    val query = RegeocodeQuery(latLonPoint, 200F, GeocodeSearch.AMAP)
                    geocodeSearch.getFromLocationAsyn(query)
                } else {
                    block.resume(null)
                }
            } else {
                // The toast is launched on the app scope, while the continuation is resumed with
                // null at once without waiting for it.
                Utils.appScope.launch {
                    ToastHelper.show("位置信息不能为空")
                }
                block.resume(null)
            }
        }
    }

    /**
     * Keyword search with an empty type filter, limited by adCode when one is given; pageIndex
     * starts at 1. Resumes with the result's POI list, or null when the result is null; the result
     * code is ignored.
     */
    suspend fun searchPoi(
        keyword: String,
        adCode: String = "",
        pageSize: Int = 30,
        pageIndex: Int = 1
    ): ArrayList<PoiItem>? {
        return suspendCancellableCoroutine { block ->
            val query = PoiSearch.Query(keyword, "", adCode)
            query.pageSize = pageSize
            query.pageNum = pageIndex
            val poiSearch = PoiSearch(ContextHolder.get(), query)
            poiSearch.setOnPoiSearchListener(PoiSearchListener {
                block.resume(it)
            })
            poiSearch.searchPOIAsyn()
        }
    }

    /**
     * Returns false when the LocationManager service is unavailable; only the GPS provider is
     * checked, not the network provider.
     */
    fun gpsEnable(): Boolean {
        return ContextCompat.getSystemService(ContextHolder.get(), LocationManager::class.java)
            ?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
    }

    /**
     * A denied request returns Failure without any location attempt; a grant runs the same
     * IO-dispatched path as when permissions were already held.
     */
    suspend fun getAMapLocation(ctx: Context): Location {
        return if (PermissionManager.hasAllPermissions(*permissions)) {
            withContext(Dispatchers.IO) {
                runAMapLocation()
            }
        } else {
            val activity = getActivity(ctx)
            when (PermissionManager.coRequestAllPermissions(activity, "请授予定位权限，以便获取精准定位信息", *permissions)) {
                true -> {
                    withContext(Dispatchers.IO) {
                        runAMapLocation()
                    }
                }

                false -> Location.Failure
            }
        }
    }

    /**
     * Prefers ctx itself, then the current top activity, and otherwise suspends until some
     * ComponentActivity reaches ON_RESUME.
     */
    private suspend fun getActivity(ctx: Context): ComponentActivity {
        return if (ctx is ComponentActivity) {
            ctx
        } else {
            val topActivity = LifecycleManager.topActivity
            if (topActivity.isPresent && topActivity.get() is ComponentActivity) {
                topActivity.get() as ComponentActivity
            } else {
                // Waits for the next ComponentActivity to be resumed
                suspendCancellableCoroutine { cancellableContinuation ->
                    lateinit var disposable: Disposable
                    // The listener disposes its own registration, which is why disposable is
                    // lateinit; cancellation disposes it too, so the listener never outlives the
                    // wait.
                    disposable = LifecycleManager.addActivityLifecycleListener { activity: Activity, life: Lifecycle.Event ->
                        if (life == Lifecycle.Event.ON_RESUME && activity is ComponentActivity) {
                            disposable.dispose()
                            cancellableContinuation.resume(activity)
                        }
                    }
                    cancellableContinuation.invokeOnCancellation {
                        disposable.dispose()
                    }
                }
            }
        }
    }

    /**
     * Registers a listener, stops any running request, applies a one-shot option with a 5000 ms
     * HTTP timeout, then starts. A null location or a non-zero error code restarts the request.
     * count++ compares the old value, so with count at 0, 1 and 2 the request is restarted, and
     * the fourth failed callback resumes Failure.
     */
    suspend fun runAMapLocation(): Location = runner.joinPreviousOrRun {
        suspendCancellableCoroutine { block ->
            var count = 0
            val listener = object : AMapLocationListener {
                override fun onLocationChanged(amapLocation: com.amap.api.location.AMapLocation?) {
                    if (amapLocation != null) {
                        // An errorCode of 0 marks a successful fix here; any other value goes to
                        // the retry branch.
                        if (amapLocation.errorCode == 0) {
                            // Unregistering before resuming stops later callbacks from resuming
                            // the same continuation a second time.
                            aMapLocationClient.unRegisterLocationListener(this)
                            block.resume(
                                Location.Success(
                                    amapLocation.longitude,
                                    amapLocation.latitude,
                                    amapLocation.provider,
                                    amapLocation.address
                                )
                            )
                            return
                        }
                    }
                    // Retries up to three times before reporting failure
                    if (count++ < 3) {
                        aMapLocationClient.startLocation()
                    } else {
                        aMapLocationClient.unRegisterLocationListener(this)
                        block.resume(Location.Failure)
                    }
                }
            }
            aMapLocationClient.setLocationListener(listener)
            // Stopping first lets the option set below take effect on a fresh start.
            aMapLocationClient.stopLocation()
            val option = AMapLocationClientOption()
            option.httpTimeOut = 5000L
            option.isNeedAddress = false
            option.isOnceLocation = true
            aMapLocationClient.setLocationOption(option)
            aMapLocationClient.startLocation()
            // On cancellation only the listener is unregistered, so no later callback reaches the
            // cancelled continuation.
            block.invokeOnCancellation {
                aMapLocationClient.unRegisterLocationListener(listener)
            }
        }
    }

    /**
     * Success stores longitude before latitude, the reverse of the parameter order in
     * searchReGeocode; provider and address may be null.
     */
    sealed interface Location {

        data class Success(
            val longitude: Double,
            val latitude: Double,
            val provider: String?,
            val address: String?
        ) : Location


        /**
         * Returned both when permission is denied and when every retry has failed.
         */
        object Failure : Location
    }

    /**
     * Adapts the SDK listener to a lambda; only the page-search callback forwards a result.
     */
    private class PoiSearchListener(val block: (ArrayList<PoiItem>?) -> Unit) :
        PoiSearch.OnPoiSearchListener {
        override fun onPoiSearched(
            poiResult: PoiResult?,
            code: Int
        ) {
            block(poiResult?.pois)
        }

        override fun onPoiItemSearched(p0: PoiItem?, p1: Int) {

        }

    }

    /**
     * Converts the regeocode address into a JSONObject with fixed keys; a null result or address
     * gives null, and the result code is ignored. org.json removes a key when put is given null,
     * so any null address field is left out of the object.
     */
    private class GeocodeSearchListener(val block: (JSONObject?) -> Unit) :
        GeocodeSearch.OnGeocodeSearchListener {
        override fun onRegeocodeSearched(result: RegeocodeResult?, p1: Int) {
            block(result?.regeocodeAddress?.let {
                JSONObject().apply {
                    put("provinceName", it.province)
                    put("cityName", it.city)
                    put("cityCode", it.cityCode)
                    put("adCode", it.adCode)
                    put("districtName", it.district)
                    put("townCode", it.towncode)
                    put("township", it.township)
                    put("neighborhood", it.neighborhood)
                    put("building", it.building)
                    put("country", it.country)
                    put("formatAddress", it.formatAddress)
                }
            })
        }

        override fun onGeocodeSearched(p0: GeocodeResult?, p1: Int) {

        }
    }
}
