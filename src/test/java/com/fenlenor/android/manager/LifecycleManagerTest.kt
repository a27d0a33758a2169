package com.fenlenor.android.manager

import android.app.Activity
import android.app.Application
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.Disposable
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LifecycleManagerTest {
    private val controllers = mutableListOf<ActivityController<FragmentActivity>>()

    @Before
    fun init() {
        LifecycleManager.init(ApplicationProvider.getApplicationContext<Application>())
    }

    @After
    fun destroyActivities() {
        // The manager is a process-wide object: no activity of this test may stay in its tree.
        controllers.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private fun start() = Robolectric.buildActivity(FragmentActivity::class.java).also { controllers += it }.setup()

    @Test
    fun topActivityIsTheResumedOneAndFinishActivityFinishesIt() {
        val events = mutableListOf<Pair<Activity, Lifecycle.Event>>()
        val listener = LifecycleManager.addActivityLifecycleListener { activity, event -> events += activity to event }
        val first = start()
        first.pause()
        val second = start()
        first.stop()
        assertSame(second.get(), LifecycleManager.topActivity.get())

        LifecycleManager.finishActivity { it === second.get() }
        assertTrue(second.get().isFinishing)
        assertFalse(first.get().isFinishing)

        second.pause()
        first.restart().start().resume()
        second.stop().destroy()
        assertSame(first.get(), LifecycleManager.topActivity.get())
        // The finished activity is tracked until it is destroyed, so its listeners hear ON_DESTROY.
        assertEquals(second.get() to Lifecycle.Event.ON_DESTROY, events.last())
        assertTrue(LifecycleManager.getActivity { it === second.get() }.isEmpty())
        listener.dispose()
    }

    /** A listener may dispose itself while it is called, as LocationHelper's wait for a resumed activity does. */
    @Test
    fun aListenerThatDisposesItselfOnResumeIsCalledOnce() {
        var resumes = 0
        lateinit var once: Disposable
        once = LifecycleManager.addActivityLifecycleListener { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumes++
                once.dispose()
            }
        }
        start()
        start()
        assertEquals(1, resumes)
    }
}
