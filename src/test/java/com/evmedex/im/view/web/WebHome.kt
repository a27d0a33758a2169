package com.evmedex.im.view.web

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.dataStructure.Tree
import com.evmedex.im.view.WebActivity
import java.io.File
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The web home as the app opens it (WebActivity -> route web -> WebFragment -> WebHelper), the
 * stand-in server up, and the page talking to native code the way a page does: by navigating to
 * jsbridge:// URLs. The last script the app ran in the page is its answer.
 */
class WebHome(url: String = "https://h5.example/home") {
    val app: Application = ApplicationProvider.getApplicationContext()

    init {
        // LifecycleManager is process-wide: screens other tests left open are no screens of this app run.
        if (opened.isEmpty()) {
            val tree = LifecycleManager::class.java.getDeclaredField("mTree").apply { isAccessible = true }.get(LifecycleManager) as Tree
            tree.getTreeNode(2).forEach { it.remove() }
        }
    }

    val controller = Robolectric.buildActivity(
        WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("url", url)
    ).setup()
    val activity: WebActivity get() = controller.get()
    val helper: WebHelper get() = WebHelper.getWebHelper()!!
    val webView get() = helper.webView!!
    val client get() = shadowOf(webView).webViewClient
    val script: String? get() = shadowOf(webView).lastEvaluatedJavascript
    private var calls = 0

    init {
        opened += this
        idle()
    }

    fun pageFinished() {
        client.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun navigate(url: String) = client.shouldOverrideUrlLoading(webView, url).also { idle() }

    /** Sends the call and returns at once: for plugins that answer nothing. */
    fun send(name: String, args: Any? = null, cb: String = "cb${++calls}") {
        val q = JSONObject().put("name", name).put("cb", cb).putOpt("args", args).toString()
        assertTrue(navigate("jsbridge://jsPlugin?q=" + URLEncoder.encode(q, "UTF-8")))
    }

    /** Sends the call and waits for the script that answers it (plugins answer on other threads too). */
    fun call(name: String, args: Any? = null): String {
        val cb = "cb${++calls}"
        send(name, args, cb)
        return waitFor { script?.takeIf { it.contains(JSONObject.quote(cb)) } }
    }

    fun <T : Any> waitFor(seconds: Int = 10, value: () -> T?): T {
        repeat(seconds * 50) {
            // The app's own delays run on the main looper's clock, which moves only when told to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no answer in ${seconds}s; last script: $script")
    }

    companion object {
        private val opened = mutableListOf<WebHome>()

        /** The process outlives a test: its screens are closed so that the next test starts with none. */
        fun closeAll() {
            opened.forEach { runCatching { it.controller.pause().stop().destroy() } }
            opened.clear()
            // FileProvider keeps the folders of the test that first used it; each test has its own.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }

        init {
            // .ci/run starts the server where surefire's evmedex.server points; started here when it is not up.
            val url = URL(System.getProperty("evmedex.server") ?: "http://127.0.0.1:18080".also { System.setProperty("evmedex.server", it) })
            if (runCatching { Socket(url.host, url.port).close() }.isFailure) {
                StubServer.start(url.port, File("stubs/server/seed.json"), Files.createTempDirectory("stub-server").toFile())
            }
        }

        /** A page that finished loading, its bridge ready, the permissions the plugins ask for granted. */
        fun open(url: String = "https://h5.example/home") = WebHome(url).apply {
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            pageFinished()
        }
    }
}
