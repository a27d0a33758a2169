package com.evmedex.im.view.web

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.evmedex.im.model.SP
import com.evmedex.im.view.App
import com.evmedex.im.view.WebActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import com.fenlenor.android.manager.LifecycleManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The web home page: its load, splash, error placeholder, message banner and URL interceptors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class WebHomeTest {

    @After
    fun close() = WebHome.closeAll()

    /** Screens that earlier test classes left open would count as web screens under this one. */
    @Before
    fun closeLeftScreens() {
        LifecycleManager.finishActivity { true }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }

    @Test
    fun pageLoadsWithTokenUnderTheSplash() {
        SP.putValue("lastUser_token", "u-7")
        val home = WebHome("https://h5.example/home?tab=1")
        val loaded = Uri.parse(shadowOf(home.webView).lastLoadedUrl)
        assertEquals("1", loaded.getQueryParameter("tab"))
        assertEquals("u-7", loaded.getQueryParameter("userToken"))
        assertEquals("0", loaded.getQueryParameter("customizedPhone"))
        assertEquals(View.VISIBLE, home.helper.splashImg!!.visibility)

        home.pageFinished()
        assertEquals(View.GONE, home.helper.splashImg!!.visibility)
        assertTrue(home.script!!.contains("onJsBridgeReady"))
    }

    @Test
    fun failedPageShowsThePlaceholderUntilReloaded() {
        val home = WebHome.open()
        val root = home.activity.findViewById<View>(android.R.id.content)
        home.client.onReceivedError(home.webView, mainFrame("https://h5.example/home"), offline)
        val placeholder = root.withText("网络不太好")!!.parent as View
        assertEquals(View.VISIBLE, placeholder.visibility)
        assertEquals(View.GONE, home.webView.visibility)

        root.withText("刷新页面")!!.performClick()
        assertEquals(1, shadowOf(home.webView).reloadInvocations)
        assertEquals(View.GONE, placeholder.visibility)
        assertEquals(View.VISIBLE, home.webView.visibility)

        // The network check reloads once the server answers.
        home.client.onReceivedError(home.webView, mainFrame("https://h5.example/home"), offline)
        root.withText("网络检测")!!.performClick()
        home.waitFor { shadowOf(home.webView).reloadInvocations.takeIf { it == 2 } }
        assertEquals(View.GONE, placeholder.visibility)
    }

    @Test
    fun messageBannerOpensTheMessage() {
        val home = WebHome.open()
        val msg = JSONObject().put("title", "今晚停电检修").put("needJoint", true).put("url", "https://h5.example/msg/1").put("id", "m1")
        assertEquals("window.jsResolve && window.jsResolve(\"cb1\", \"\");", home.call("openMsgFloat", msg))
        assertEquals(View.VISIBLE, home.helper.placeMsgView!!.visibility)
        assertEquals("今晚停电检修", home.helper.marqueeTextView!!.text.toString())

        home.helper.marqueeTextView!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // A message without joint opens its page in a new web screen and tells the page it was read.
        home.call("openMsgFloat", msg.put("needJoint", false))
        home.helper.marqueeTextView!!.performClick()
        home.idle()
        val started = shadowOf(home.activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals("https://h5.example/msg/1", started.getStringExtra("url"))
        assertEquals("window.onMsgChange(\"m1\");", home.script)
        assertEquals(View.INVISIBLE, home.helper.placeMsgView!!.visibility)
    }

    @Test
    fun urlInterceptors() {
        val home = WebHome.open()
        fun started() = generateSequence { shadowOf(home.app).nextStartedActivity }.toList()
        started()
        assertTrue(home.navigate("tel:10086"))
        assertEquals(listOf(Uri.parse("tel:10086")), started().map { it.data })

        // Other apps' schemes go to the system once; web pages load in place.
        assertTrue(home.navigate("androidamap://route?dlat=30.1"))
        val amap = started().single()
        assertEquals(Intent.ACTION_VIEW, amap.action)
        assertEquals("androidamap://route?dlat=30.1", amap.dataString)
        assertFalse(home.navigate("https://h5.example/list"))
        // With no app installed for a scheme, the link is still taken off the page, and the app goes on.
        shadowOf(home.app).checkActivities(true)
        assertTrue(home.navigate("androidamap://route?dlat=30.1"))
        assertTrue(home.navigate("mailto:help@example.com"))
        shadowOf(home.app).checkActivities(false)

        // The login route reloads the only web screen; with another web screen on top, that one closes.
        val old = home.webView
        assertTrue(home.navigate("https://saas.host.example/ayth5/#/login"))
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertTrue(shadowOf(home.webView).lastLoadedUrl.startsWith("https://saas.host.example/ayth5/#/login"))

        home.controller.pause().stop()
        val second = WebHome.open("https://h5.example/detail")
        assertTrue(second.navigate("https://saas.host.example/ayth5/#/login"))
        assertTrue(second.activity.isFinishing)
        assertFalse(home.activity.isFinishing)
    }
}
