package com.evmedex.im.view.map

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.fenlenor.android.manager.LifecycleManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LocationActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val controllers = mutableListOf<ActivityController<out FragmentActivity>>()

    @After
    fun destroyActivities() {
        // LifecycleManager is process-wide: no activity of this test may stay in its tree.
        controllers.reversed().filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) }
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
            shadowOf(Looper.getMainLooper()).idle()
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
}
