package com.evmedex.im.view.web

import com.evmedex.im.view.App
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The bridge round trip: a jsbridge:// URL in, the jsResolve/jsReject script out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class JsBridgeTest {

    @After
    fun close() = WebHome.closeAll()

    @Test
    fun pluginsAnswerThroughTheBridge() {
        val home = WebHome.open()
        assertTrue(home.script!!.contains("window.dispatchEvent(new Event('onJsBridgeReady'))"))

        home.send("updateToken", JSONObject().put("type", "projectToken").put("token", "t-42").put("tenantId", "T1"))
        // A string result is quoted, JSON goes in as it is.
        assertEquals("window.jsResolve && window.jsResolve(\"cb2\", \"t-42\");", home.call("getToken", "projectToken"))
        val info = home.call("getAppInfo")
        val json = JSONObject(info.substringAfter("\"cb3\", ").substringBeforeLast(");"))
        assertEquals(home.app.packageManager.getPackageInfo(home.app.packageName, 0).versionName, json.getString("versionName"))
    }

    @Test
    fun unknownNameAndThrowingPluginAreRejected() {
        val home = WebHome.open()
        assertEquals(
            "window.jsReject && window.jsReject(\"cb1\", \"不支持的方法: scanBarcode\");",
            home.call("scanBarcode", JSONObject())
        )
        // open needs an object; a bare string makes it throw, and the throw comes back as a rejection.
        assertTrue(home.call("open", "https://h5.example/a").startsWith("window.jsReject && window.jsReject(\"cb2\", \"java.lang.ClassCastException"))
    }
}
