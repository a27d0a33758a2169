package com.evmedex.im.view.web

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiInfo
import android.util.Base64
import com.evmedex.im.model.SP
import com.evmedex.im.view.App
import com.evmedex.im.view.MainActivity
import com.evmedex.im.view.WebActivity
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeDialog
import com.evmedex.im.view.setting.UserSettingActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** The web home's plugins, each called by the page through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class WebPluginsTest {

    @After
    fun close() = WebHome.closeAll()

    private val server get() = System.getProperty("evmedex.server")!!

    private fun WebHome.started(): Intent = waitFor { shadowOf(app).nextStartedActivity }

    @Test
    fun closeWebView() {
        val home = WebHome.open()
        home.send("closeWebView")
        assertTrue(home.activity.isFinishing)
    }

    @Test
    fun openPageExternalAndPdf() {
        val home = WebHome.open()
        generateSequence { shadowOf(home.app).nextStartedActivity }.toList()
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" } }
        shadowOf(home.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.cn/app")), browser)
        home.send("open", JSONObject().put("url", "https://www.example.cn/app").put("external", true))
        val external = home.started()
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://www.example.cn/app", external.dataString)

        // A PDF is downloaded and handed to the system's PDF viewer.
        home.send("open", JSONObject().put("url", "$server/files/privacy-policy.pdf"))
        val pdf = home.started()
        assertEquals("application/pdf", pdf.type)
        assertArrayEquals(File("stubs/server/files/privacy-policy.pdf").readBytes(), home.app.contentResolver.openInputStream(pdf.data!!)!!.readBytes())

        // A page opens in a new web screen; close shuts this one.
        home.send("open", JSONObject().put("url", "https://h5.example/detail").put("title", "详情").put("close", true))
        val page = home.started()
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals("https://h5.example/detail", page.getStringExtra("url"))
        assertEquals("详情", page.getStringExtra("title"))
        assertTrue(home.activity.isFinishing)
    }

    @Test
    fun fileContentAndOpenDoc() {
        val home = WebHome.open()
        val file = File(home.app.cacheDir, "note.txt").apply { writeText("工单备注") }
        val answer = home.call("fileContent", JSONObject().put("path", file.path))
        val b64 = answer.substringAfter("\"cb1\", \"").substringBefore("\"")
        assertEquals("工单备注", String(Base64.decode(b64, Base64.DEFAULT)))
        assertEquals(
            "window.jsReject && window.jsReject(\"cb2\", \"\");",
            home.call("openDoc", JSONObject().put("path", File(home.app.cacheDir, "none.txt").path))
        )
    }

    @Test
    fun saveUserInfoThenLogout() {
        val home = WebHome.open()
        home.send("saveUserInfo", JSONObject().put("workCode", "W1009").put("userToken", "u-9"))
        assertEquals("W1009", SP.workCode())
        assertEquals("u-9", SP.userToken())

        // An empty token is the page's logout: the home runs the logout plugin.
        home.send("saveUserInfo", JSONObject().put("workCode", "W1009").put("userToken", ""))
        assertEquals("", SP.userToken())
        assertEquals("", SP.workCode())
        val main = home.started()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
        assertTrue(home.activity.isFinishing)
    }

    @Test
    fun checkUpgradeShowsTheNewerVersion() {
        // The dialog's showing flag is process-wide; another test may have left it set.
        AppUpgradeDialog::class.java.getDeclaredField("isShowing").apply { isAccessible = true }.setBoolean(null, false)
        val home = WebHome.open()
        home.send("checkUpgrade")
        val fragment = home.activity.supportFragmentManager.fragments.first { it is WebFragment }
        home.waitFor { fragment.childFragmentManager.fragments.firstOrNull { it is AppUpgradeDialog } }
    }

    @Test
    fun userSetting() {
        val home = WebHome.open()
        SP.putValue("customized_phone", true)
        home.send("userSetting", JSONObject().put("phone", "13900000001").put("workCode", "W1001"))
        SP.putValue("customized_phone", false)
        home.send("userSetting", JSONObject().put("phone", "13900000001").put("workCode", "W1001"))
        val setting = home.started()
        // Only the second call opens the settings: a customized phone has none.
        assertEquals(UserSettingActivity::class.java.name, setting.component!!.className)
        assertEquals("13900000001", setting.getStringExtra("phone"))
        assertEquals(null, shadowOf(home.app).nextStartedActivity)
    }

    @Test
    fun getWifiName() {
        val home = WebHome.open()
        home.send("getWifiName", cb = "wifi")
        val connectivity = home.app.getSystemService(ConnectivityManager::class.java)
        val callback = home.waitFor { shadowOf(connectivity).networkCallbacks.firstOrNull() }
        val wifi = WifiInfo.Builder().setSsid("Office-5G".toByteArray()).build()
        callback.onCapabilitiesChanged(
            ShadowNetwork.newInstance(7),
            NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setTransportInfo(wifi).build()
        )
        assertEquals(
            "window.jsResolve && window.jsResolve(\"wifi\", \"\\\"Office-5G\\\"\");",
            home.waitFor { home.script?.takeIf { it.contains("\"wifi\"") } }
        )
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())

        // With Wi-Fi off no network comes: the page still gets an answer, and no request is left.
        home.send("getWifiName", cb = "noWifi")
        assertEquals(
            "window.jsResolve && window.jsResolve(\"noWifi\", \"\\\"\\\"\");",
            home.waitFor { home.script?.takeIf { it.contains("\"noWifi\"") } }
        )
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun shareAndDownloadFile() {
        val home = WebHome.open()
        generateSequence { shadowOf(home.app).nextStartedActivity }.toList()
        val photo = File(home.app.cacheDir, "site.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        home.send("share", JSONObject().put("text", "分享现场照片").put("paths", JSONArray().put(photo.path)))
        val chooser = home.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(photo.readBytes(), home.app.contentResolver.openInputStream(stream)!!.readBytes())

        // A downloaded file opens in the system viewer.
        home.send("downloadFile", JSONObject().put("url", "$server/files/ad.png").put("fileName", "ad.png"))
        val view = home.started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
        assertTrue(view.data.toString().endsWith("ad.png"))
        assertTrue(home.app.contentResolver.openInputStream(view.data!!)!!.readBytes().isNotEmpty())
    }
}
