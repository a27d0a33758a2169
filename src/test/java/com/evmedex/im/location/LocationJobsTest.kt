package com.evmedex.im.location

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.evmedex.im.view.WebActivity
import com.evmedex.im.view.map.LocationActivity
import com.fenlenor.android.widget.LabelView
import java.net.URLEncoder
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The page's location plugins, called as the page calls them (jsbridge:// requests from the web home page),
 * answered by the device's position (LocationManager) and the stand-in server's places.
 */
@Config(qualifiers = "w360dp-h780dp")
@RunWith(RobolectricTestRunner::class)
class LocationJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private lateinit var page: WebView

    @After
    fun destroyActivities() {
        // LifecycleManager is process-wide: no activity of this test may stay in its tree.
        controllers.reversed().filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private fun <T : View> View.find(type: Class<T>, test: (T) -> Boolean = { true }): T? =
        (if (type.isInstance(this)) type.cast(this).takeIf(test) else null) ?: (this as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type, test) }
        }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Lets posted answers and the next frame run.
            idleFor(20)
            Thread.sleep(10)
        }
    }

    /** The web home page, loaded, with the location permissions granted. */
    private fun openPage(): WebActivity {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
        )
        val intent = Intent(app, WebActivity::class.java).putExtra("url", "http://127.0.0.1/home")
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).also { controllers += it }.setup().get()
        idleFor(100)
        page = activity.window.decorView.find(WebView::class.java)!!
        shadowOf(page).webViewClient.onPageFinished(page, "http://127.0.0.1/home")
        return activity
    }

    /** The page calls a plugin; the answer is what the page's window.jsResolve or jsReject receives. */
    private fun call(name: String, args: JSONObject = JSONObject()): String {
        val cb = "cb" + System.nanoTime()
        val request = JSONObject().put("name", name).put("args", args).put("cb", cb)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "jsbridge://jsPlugin?q=" + URLEncoder.encode(request.toString(), "UTF-8"))
        return answer(cb)
    }

    private fun answer(cb: String): String {
        waitFor("the answer to $cb") { shadowOf(page).lastEvaluatedJavascript?.contains("\"$cb\"") == true }
        return shadowOf(page).lastEvaluatedJavascript
    }

    private fun resolved(js: String): JSONObject {
        assertTrue(js, js.startsWith("window.jsResolve"))
        return JSONObject(js.substringAfter(", ").removeSuffix(");"))
    }

    @Test
    fun getLocationWithGpsOnAndOff() {
        openPage()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2397
            longitude = 121.4998
            time = System.currentTimeMillis()
        })

        val located = resolved(call("getLocation"))
        assertTrue(located.getBoolean("gpsEnabled"))
        assertEquals(31.2397, located.getDouble("latitude"), 1e-9)
        assertEquals(121.4998, located.getDouble("longitude"), 1e-9)
        assertEquals(LocationManager.GPS_PROVIDER, located.getString("provider"))

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val off = resolved(call("getLocation"))
        assertFalse(off.getBoolean("gpsEnabled"))
        assertEquals(0.0, off.getDouble("latitude"), 0.0)
        assertEquals(0.0, off.getDouble("longitude"), 0.0)
    }

    @Test
    fun searchReGeocode() {
        openPage()
        val address = resolved(call("searchReGeocode", JSONObject().put("latitude", 31.2401).put("longitude", 121.4990)))
        assertEquals("上海市浦东新区陆家嘴街道东方明珠", address.getString("formatAddress"))
        assertEquals("310115", address.getString("adCode"))
        assertEquals("021", address.getString("cityCode"))
        assertEquals("浦东新区", address.getString("districtName"))
    }

    /** addressChoose opens the map at the page's point: search a name, pick a result, move the map, save. */
    @Test
    fun addressChoose() {
        val web = openPage()
        val cb = "cb-address"
        val request = JSONObject().put("name", "addressChoose").put("cb", cb)
            .put("args", JSONObject().put("latitude", 22.5431).put("longitude", 114.0579))
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "jsbridge://jsPlugin?q=" + URLEncoder.encode(request.toString(), "UTF-8"))
        idleFor(100)
        val started = shadowOf(web).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name, started.intent.component!!.className)
        val screen = Robolectric.buildActivity(LocationActivity::class.java, started.intent).also { controllers += it }.setup().get()
        val root = screen.window.decorView
        fun rows(): List<String> = root.find(RecyclerView::class.java)!!.let { list ->
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(2).text.toString() }
        }
        waitFor("the page's point") { rows() == listOf("当前位置") }
        idleFor(1000)

        root.find(EditText::class.java)!!.setText("深圳")
        idleFor(800)
        waitFor("the search result") { rows().firstOrNull() == "深圳北站" }
        idleFor(1000)
        root.find(RecyclerView::class.java)!!.getChildAt(1).performClick()
        val map = root.find(MapView::class.java)!!
        waitFor("the map on the picked place") { map.map.cameraPosition.target == LatLng(22.517921, 113.944312) }
        idleFor(1000)

        // A drag of 60 pixels downwards shows the ground about 130 m north of the picked place.
        val (x, y) = map.width / 2f to map.height / 2f
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y + 60, 0))
        idleFor(500)
        waitFor("the address of the map's centre") { rows() == listOf("当前位置") }
        idleFor(1000)
        root.find(LabelView::class.java) { it.text == "保存" }!!.performClick()
        idleFor(100)
        assertTrue(screen.isFinishing)
        shadowOf(web).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

        val place = resolved(answer(cb))
        assertEquals("当前位置", place.getString("title"))
        assertEquals("广东省深圳市南山区粤海街道深圳湾公园", place.getString("address"))
        assertEquals("广东省_深圳市_南山区", place.getString("simpleAddress"))
        assertEquals("440305", place.getString("adCode"))
        assertTrue(place.getDouble("latitude") > 22.517921)
    }

    /** Without the location permissions, addressChoose answers the page with a rejection and opens no map. */
    @Test
    fun addressChooseRefusedLocationRejects() {
        val web = openPage()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val cb = "cb-refused"
        val request = JSONObject().put("name", "addressChoose").put("cb", cb).put("args", JSONObject())
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "jsbridge://jsPlugin?q=" + URLEncoder.encode(request.toString(), "UTF-8"))
        idleFor(100)
        shadowOf(web).lastRequestedPermission?.let {
            web.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        assertTrue(answer(cb).startsWith("window.jsReject"))
        val started = generateSequence { shadowOf(web).nextStartedActivityForResult }.map { it.intent.component?.className }
        assertTrue(started.none { it == LocationActivity::class.java.name })
    }

    /** The map screen searches only once the key has stood unchanged for 800 ms, and then only the last key. */
    @Test
    fun searchWaitsForTypingToPause() {
        openPage()
        val intent = Intent(app, LocationActivity::class.java).putExtra("latitude", 22.5431).putExtra("longitude", 114.0579)
        val root = Robolectric.buildActivity(LocationActivity::class.java, intent).also { controllers += it }.setup().get().window.decorView
        fun rows(): List<String> = root.find(RecyclerView::class.java)!!.let { list ->
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(2).text.toString() }
        }
        waitFor("the given point's address") { rows() == listOf("当前位置") }
        idleFor(1000)

        val edit = root.find(EditText::class.java)!!
        edit.setText("北京")
        idleFor(500)
        edit.setText("北站")
        idleFor(799)
        // Time for an answer, had a search been sent.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("当前位置"), rows())

        idleFor(1)
        waitFor("the search result") { rows() != listOf("当前位置") }
        assertEquals(listOf("深圳北站"), rows())
    }
}
