package com.evmedex.im.helper

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.evmedex.im.message.MfrMessageActivity
import com.evmedex.im.view.App
import com.evmedex.im.view.WebActivity
import com.evmedex.im.view.web.WebHelper
import com.tencent.mm.WeChatApp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.wework.api.WWAPIFactory
import com.tencent.wework.api.model.WWAuthMessage
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** The handlers that push, WeChat, WeCom and the system call, each reaching the web page the app shows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class HandlersTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The web home page, loaded: its fragment has started the SDKs (App.initSDk) and the page has its bridge. */
    private fun openPage(): WebHelper {
        val url = "http://127.0.0.1:1/home"
        Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("url", url)).setup()
        idle()
        val helper = WebHelper.getWebHelper()!!
        shadowOf(helper.webView).webViewClient.onPageFinished(helper.webView, url)
        return helper
    }

    /** The last script the page ran, once it names [text]. */
    private fun awaitJs(helper: WebHelper, text: String): String {
        repeat(200) {
            idle()
            shadowOf(helper.webView).lastEvaluatedJavascript?.takeIf { text in it }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("the page got no script with $text")
    }

    private fun push(id: String, type: String, url: String = "") = UMessage(
        JSONObject().put("msg_id", id).put("display_type", "notification").put("body", JSONObject()
            .put("after_open", "go_url").put("ticker", type).put("title", type).put("text", "")
            .put("url", url).put("messageType", type))
    )

    @Test
    fun pushIsShownButAnImMessageIsDroppedWhileAScreenIsOpen() {
        openPage()
        PushAgent.getInstance(app).deliver(push("m1", "TODO"))
        PushAgent.getInstance(app).deliver(push("m2", "IM"))
        assertEquals(listOf("TODO"), notifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun aTappedPushOpensItsPageThroughTheNotificationOrAVendorChannel() {
        val helper = openPage()
        PushAgent.getInstance(app).deliver(push("m3", "TODO", "http://127.0.0.1:1/todo/3"))
        notifications.single().contentIntent.send()
        idle()
        assertTrue(shadowOf(helper.webView).lastLoadedUrl.startsWith("http://127.0.0.1:1/todo/3?"))

        val tap = Intent(app, MfrMessageActivity::class.java)
            .putExtra(UMessage.EXTRA, push("m4", "TODO", "http://127.0.0.1:1/todo/4").raw.toString())
        val vendor = Robolectric.buildActivity(MfrMessageActivity::class.java, tap).create().get()
        idle()
        assertTrue(vendor.isFinishing)
        assertTrue(shadowOf(helper.webView).lastLoadedUrl.startsWith("http://127.0.0.1:1/todo/4?"))
    }

    /** WeChat as the SDK knows it: its package, signed with the certificate the SDK checks. */
    private fun installWeChat() {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay") }
            }
        })
    }

    /** The stand-in WeChat answers the request the SDK sent it; the answer opens the app's wxapi activity. */
    @Suppress("UNCHECKED_CAST")
    private fun answerAsWeChat() {
        repeat(200) { if (shadowOf(app).peekNextStartedActivity() == null) Thread.sleep(10) }
        assertTrue(WeChatApp.answer(app, shadowOf(app).nextStartedActivity))
        val reply = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(Class.forName(reply.component!!.className) as Class<Activity>, reply).create()
    }

    @Test
    fun weChatSignInAndPaymentAnswersReachTheApp() {
        val helper = openPage()
        installWeChat()
        var auth: SendAuth.Resp? = null
        WxHelper.wxAuth { auth = it }
        answerAsWeChat()
        assertEquals(32, auth!!.code.length)

        val order = JSONObject().put("partnerId", "1900000109").put("prepayId", "wx2014102720093955").put("nonceStr", "5K8264ILTKCH16CQ")
            .put("timeStamp", "1412000000").put("sign", "C380BEC2BFD727A4B6845133519F3AD6")
        helper.jsBridge!!.callJsPlugin("wxPlay", order, "pay1")
        answerAsWeChat()
        assertEquals("window.jsReject && window.jsReject(\"pay1\", -2);", awaitJs(helper, "pay1"))
        WeChatApp.paid = true
        try {
            helper.jsBridge!!.callJsPlugin("wxPlay", order, "pay2")
            answerAsWeChat()
            assertEquals("window.jsResolve && window.jsResolve(\"pay2\", 0);", awaitJs(helper, "pay2"))
        } finally {
            WeChatApp.paid = false
        }
    }

    @Test
    fun qxAuthAnswersTheCodeOrTheCancel() {
        val helper = openPage()
        helper.jsBridge!!.callJsPlugin("qxAuth", null, "qx1")
        assertTrue(Regex("""window\.jsResolve && window\.jsResolve\("qx1", "\w{32}"\);""").matches(awaitJs(helper, "qx1")))
        WWAPIFactory.authAnswer = WWAuthMessage.ERR_CANCEL
        try {
            helper.jsBridge!!.callJsPlugin("qxAuth", null, "qx2")
            assertEquals("window.jsReject && window.jsReject(\"qx2\", \"企业微信登录被取消\");", awaitJs(helper, "qx2"))
        } finally {
            WWAPIFactory.authAnswer = WWAuthMessage.ERR_OK
        }
    }

    @Test
    fun aCallStateChangeReachesThePage() {
        // The receiver registers once a process; a page of an earlier test may have left its permission request open.
        (PhoneStateHelper::class.java.getDeclaredField("isRegistered").apply { isAccessible = true }.get(null) as AtomicInteger).set(0)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val helper = openPage()
        idle()
        shadowOf(helper.requireActivity().getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals("window.onPhoneSateChange(\"RINGING\");", awaitJs(helper, "onPhoneSateChange"))
    }

    @Test
    fun theNetworkComingBackReloadsAFailedPage() {
        // The watcher registers once a process: the page's start registers it with this test's connectivity service.
        NetWorkHelper.unRegister()
        val helper = openPage()
        helper.showPlaceholderView(true)
        val network = ShadowNetwork.newInstance(1)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            it.onLost(network)
            it.onAvailable(network)
        }
        idle()
        assertEquals(1, shadowOf(helper.webView).reloadInvocations)
    }
}
