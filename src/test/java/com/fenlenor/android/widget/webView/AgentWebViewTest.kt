package com.fenlenor.android.widget.webView

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentWebViewTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val webView = WebView(activity)

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    /** tel:/mailto: links go to the system; an added interceptor is asked next; web pages load in place. */
    @Test
    fun urlInterceptorChain() {
        val asked = mutableListOf<String>()
        AgentWebView()
            .addUrlInterceptor(interceptor = object : UrlInterceptor {
                override fun intercept(webView: WebView, url: Uri, headers: Map<String, String>): Boolean {
                    asked += url.toString()
                    return url.scheme == "app"
                }
            })
            .attach(webView)
        val client = shadowOf(webView).webViewClient

        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086", true)))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:10086", started.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.cn"))
        assertEquals("mailto:a@b.cn", shadowOf(activity).nextStartedActivity.dataString)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("app://open", true)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/", true)))
        assertEquals(listOf("app://open", "https://example.com/"), asked)
    }

    /** Listeners hear a page start and finish, and a failure only of the main frame. */
    @Test
    fun pageLoadingListener() {
        val events = mutableListOf<String>()
        AgentWebView()
            .addOnPageLoadingListener(listener = object : OnPageLoadingListener {
                override fun onPageStarted(url: String) { events += "started $url" }
                override fun onPageFinished(url: String) { events += "finished $url" }
                override fun onPageFailed(url: String, code: Int, description: CharSequence) {
                    events += "failed $url $code $description"
                }
            })
            .attach(webView)
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("https://example.com/")
        shadowOf(Looper.getMainLooper()).idle()

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = shadowOf(webView).webViewClient
        client.onReceivedError(webView, request("https://example.com/a.png", false), error)
        client.onReceivedError(webView, request("https://example.com/", true), error)

        assertEquals(
            listOf(
                "started https://example.com/",
                "finished https://example.com/",
                "failed https://example.com/ -2 net::ERR_NAME_NOT_RESOLVED"
            ),
            events
        )
    }
}
