package com.evmedex.im.view.map

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.widget.LabelView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.json.JSONObject

/** A phone's screen, which leaves the result list room for a few rows. */
@Config(qualifiers = "w360dp-h780dp")
@RunWith(RobolectricTestRunner::class)
class LocationActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val controllers = mutableListOf<ActivityController<out FragmentActivity>>()

    @After
    fun destroyActivities() {
        // LifecycleManager is process-wide: no activity of this test may stay in its tree.
        controllers.reversed().filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private fun <T : View> View.find(type: Class<T>, test: (T) -> Boolean = { true }): T? =
        (if (type.isInstance(this)) type.cast(this).takeIf(test) else null) ?: (this as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type, test) }
        }

    /** The row titles of the result list, as shown. */
    private fun rows(activity: LocationActivity): List<String> {
        val list = activity.window.decorView.find(RecyclerView::class.java)!!
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(2).text.toString() }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Lets the list lay out its rows in the next frame.
            idleFor(20)
            Thread.sleep(10)
        }
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Typing searches only once the key has stood unchanged for 800 ms, and then only the last key. */
    @Test
    fun searchWaitsForTypingToPause() {
        LifecycleManager.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        controllers += Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val intent = Intent(app, LocationActivity::class.java).putExtra("latitude", 22.5431).putExtra("longitude", 114.0579)
        val activity = Robolectric.buildActivity(LocationActivity::class.java, intent).also { controllers += it }.setup().get()
        waitFor("the given point's address") { rows(activity) == listOf("当前位置") }
        idleFor(1000)

        val edit = activity.window.decorView.find(EditText::class.java)!!
        edit.setText("北京")
        idleFor(500)
        edit.setText("北站")
        idleFor(799)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("当前位置"), rows(activity))

        idleFor(1)
        waitFor("the search result") { rows(activity) != listOf("当前位置") }
        assertEquals(listOf("深圳北站"), rows(activity))
    }

    /** Search a name, pick a result, move the map, save: the caller gets the chosen place as JSON. */
    @Test
    fun chooseAPlace() {
        LifecycleManager.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        controllers += Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val intent = Intent(app, LocationActivity::class.java).putExtra("latitude", 22.5431).putExtra("longitude", 114.0579)
        val activity = Robolectric.buildActivity(LocationActivity::class.java, intent).also { controllers += it }.setup().get()
        waitFor("the given point's address") { rows(activity) == listOf("当前位置") }
        idleFor(1000)

        activity.window.decorView.find(EditText::class.java)!!.setText("深圳")
        idleFor(800)
        waitFor("the search result") { rows(activity).firstOrNull() == "深圳北站" }
        idleFor(1000)
        activity.window.decorView.find(RecyclerView::class.java)!!.getChildAt(1).performClick()
        val map = activity.window.decorView.find(MapView::class.java)!!
        waitFor("the map on the picked place") { map.map.cameraPosition.target == LatLng(22.517921, 113.944312) }
        idleFor(1000)

        val (x, y) = map.width / 2f to map.height / 2f
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y + 60, 0))
        idleFor(500)
        waitFor("the address of the map's centre") { rows(activity) == listOf("当前位置") }
        idleFor(1000)

        val save = activity.window.decorView.find(LabelView::class.java) { it.text == "保存" }!!
        save.performClick()
        idleFor(100)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val place = JSONObject(shadowOf(activity).resultIntent.getStringExtra("result")!!)
        assertEquals("当前位置", place.getString("title"))
        assertEquals("广东省深圳市南山区粤海街道深圳湾公园", place.getString("address"))
        assertEquals("广东省_深圳市_南山区", place.getString("simpleAddress"))
        assertTrue(place.getDouble("latitude") > 22.517921)
        assertEquals("440305", place.getString("adCode"))
    }
}
