package com.fenlenor.android.fragment

import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.fenlenor.router.Router
import com.fenlenor.router.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FragmentNavigationTest {
    class PageFragment : BaseFragment() {
        override fun createView(inflater: LayoutInflater, container: ViewGroup?): View = View(requireContext())
    }

    class OtherFragment : BaseFragment() {
        override fun createView(inflater: LayoutInflater, container: ViewGroup?): View = View(requireContext())
    }

    /** Shows its first fragment by route, as the app's activities do. */
    class HostActivity : SingleFragmentAppCompatActivity() {
        override fun showFragment(intent: Intent): Boolean = fragmentNavigation.replace("nav/page?id=1")
    }

    @Before
    fun addRules() {
        Router.addRuleTable(Rule("nav/page?id=I"), PageFragment::class)
        Router.addRuleTable(Rule("nav/other?name=-LS"), OtherFragment::class)
    }

    private fun startHost(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun replaceByRouteShowsTheRoutedFragmentWithTheRouteParameters() {
        val activity = startHost()

        val page = activity.supportFragmentManager.findFragmentByTag("nav/page") as PageFragment
        assertEquals(1, page.requireArguments().getInt("id"))
        assertTrue(page.isResumed)
        assertSame(activity.fragmentNavigation, page.getParentFragmentNavigation())
        assertFalse(activity.fragmentNavigation.replace("nav/unknown"))
    }

    @Test
    fun aRecreatedActivityShowsItsRouteOnceAndTracksIt() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup().recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<PageFragment>()
        assertEquals(1, pages.size)
        assertSame(activity.fragmentNavigation, pages.single().getParentFragmentNavigation())
    }

    @Test
    fun showByRouteStacksTheFragmentAndBackBringsThePreviousOneBack() {
        val activity = startHost()
        val fm = activity.supportFragmentManager
        val page = fm.findFragmentByTag("nav/page")!!

        assertTrue(activity.fragmentNavigation.show("nav/other?name=x"))
        val other = fm.findFragmentByTag("nav/other")!!
        assertEquals("x", other.requireArguments().getString("name"))
        assertTrue(other.isResumed)
        assertTrue(page.isHidden)
        assertEquals(Lifecycle.State.CREATED, page.lifecycle.currentState)

        // Showing a route again reuses its fragment (singleInstance) and puts it back on top.
        assertTrue(activity.fragmentNavigation.show("nav/page?id=2"))
        assertSame(page, fm.findFragmentByTag("nav/page"))
        assertEquals(2, page.requireArguments().getInt("id"))
        assertTrue(page.isResumed)
        assertTrue(other.isHidden)

        assertTrue(activity.fragmentNavigation.onBackPressed())
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fm.findFragmentByTag("nav/page"))
        assertTrue(other.isResumed)
        assertFalse(other.isHidden)
        // The last fragment stays: back is left to the activity.
        assertFalse(activity.fragmentNavigation.onBackPressed())
    }
}
