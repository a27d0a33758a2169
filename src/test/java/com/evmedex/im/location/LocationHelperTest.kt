package com.evmedex.im.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationHelperTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(LocationManager::class.java)

    private fun locate(): Deferred<LocationHelper.Location> {
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("OPT_IN_USAGE")
        val result = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { LocationHelper.getAMapLocation(app) }
        // The first request is posted from the IO thread.
        val end = System.currentTimeMillis() + 5000
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(5)
        return result
    }

    /** Each try is one answer of the location client on the main thread. */
    private fun nextTry() = shadowOf(Looper.getMainLooper()).runOneTask()

    private fun Deferred<LocationHelper.Location>.awaitResult(): LocationHelper.Location {
        val end = System.currentTimeMillis() + 5000
        while (!isCompleted && System.currentTimeMillis() < end) Thread.sleep(5)
        return runBlocking { await() }
    }

    /** A failed fix is tried again three times: a fix that comes by the last try is taken, after it there is none. */
    @Test
    fun retriesThreeTimes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

        val failed = locate()
        repeat(4) { nextTry() }
        assertEquals(LocationHelper.Location.Failure, failed.awaitResult())

        val found = locate()
        repeat(3) { nextTry() }
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 22.5431
            longitude = 114.0579
            time = System.currentTimeMillis()
        })
        nextTry()
        val result = found.awaitResult()
        assertTrue(result is LocationHelper.Location.Success)
        result as LocationHelper.Location.Success
        assertEquals(22.5431, result.latitude, 1e-9)
        assertEquals(114.0579, result.longitude, 1e-9)
        assertEquals(LocationManager.GPS_PROVIDER, result.provider)
    }
}
