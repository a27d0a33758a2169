package com.evmedex.im.view

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evmedex.im.R
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.dialog.LoadingDialog
import com.evmedex.im.view.face.AddFaceImageActivity
import com.evmedex.im.view.setting.ForgetPasswordActivity
import com.evmedex.im.wxapi.WXEntryActivity
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.WeChatApp
import dev.aige.wheelpicker.WheelPicker
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * The login screen against the stand-in server (a fresh one per test, so bindings and codes start from
 * the seed), driven through its views as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private lateinit var server: HttpServer
    private var serverSetting: String? = null
    private val stdout = System.out
    /** What the process prints: the server logs the SMS codes it sends there. */
    private val printed = ByteArrayOutputStream()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /** The screens a test opened, closed after it so that none stays the top activity of the next test. */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                stdout.write(b)
                synchronized(printed) { printed.write(b) }
            }
        }, true))
        server = StubServer.start(0, File("stubs/server/seed.json"), Files.createTempDirectory("stub-server").toFile())
        serverSetting = System.getProperty("evmedex.server")
        System.setProperty("evmedex.server", "http://127.0.0.1:${server.address.port}")
        SP.putValue("deviceIMEI", "login-test-device")
    }

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        server.stop(0)
        serverSetting?.let { System.setProperty("evmedex.server", it) } ?: System.clearProperty("evmedex.server")
        System.setOut(stdout)
    }

    // --- helpers ---

    private fun <T : Activity> open(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).also { opened += it }.setup().get()

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** The login screen of a user who was asked for the privacy policy before and [agreed] or not. */
    private fun start(agreed: Boolean = true): LoginActivity {
        SP.putValue("policyAgreed", agreed)
        SP.putValue("firstAgreed", false)
        val activity = open(LoginActivity::class.java)
        waitUntil("the agreement box and the protocols") {
            activity.binding.includeAgreement.cbAgreement.isChecked == agreed && SP.getValue("agreementVersion", "") == "3.0"
        }
        return activity
    }

    private fun passwordLogin(activity: LoginActivity, account: String, password: String) {
        activity.binding.btnPhone.performClick()
        activity.binding.etPhone.setText(account)
        activity.binding.etPassword.setText(password)
        activity.binding.layoutLogin.performClick()
    }

    private fun nextStarted(what: String): Intent {
        var intent: Intent? = null
        waitUntil(what) { shadowOf(context as android.app.Application).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    private fun assertOpened(activity: Class<*>) = assertEquals(activity.name, nextStarted(activity.simpleName).component?.className)

    private fun dialogWith(id: Int): Dialog {
        var found: Dialog? = null
        waitUntil("a dialog with ${context.resources.getResourceEntryName(id)}") {
            found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
            found != null
        }
        return found!!
    }

    private fun toastShown(text: String) = waitUntil("the toast \"$text\"") { ShadowToast.showedToast(text) }

    private fun smsCode(phone: String): String {
        val pattern = Regex("""\[sms] to $phone: verification code (\d{6})""")
        var code: String? = null
        waitUntil("the SMS code to $phone") {
            code = pattern.findAll(synchronized(printed) { printed.toString() }).lastOrNull()?.groupValues?.get(1)
            code != null
        }
        return code!!
    }

    /** Fills the phone-code dialog, asks for a code and confirms with the code the server sent. */
    private fun confirmWithSmsCode(dialog: Dialog, phone: String) {
        val phoneField = dialog.findViewById<EditText>(R.id.et_phone)
        if (phoneField.isEnabled) phoneField.setText(phone)
        dialog.findViewById<View>(R.id.btn_get_code).performClick()
        toastShown("验证码已发送")
        dialog.findViewById<EditText>(R.id.et_code).setText(smsCode(phone))
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
    }

    private fun assertLoggedIn(phone: String, name: String, workCode: String, platformCode: String) {
        assertTrue(SP.userToken().isNotEmpty())
        assertEquals(phone, SP.phone())
        assertEquals(name, SP.name())
        assertEquals(workCode, SP.workCode())
        assertEquals(platformCode, SP.platformCode())
    }

    // --- one test per login mode ---

    @Test
    fun passwordLoginWithAPhoneOfOneTenantOpensTheHomePage() {
        val activity = start()
        passwordLogin(activity, "13900000001", "abc123")
        assertOpened(WebActivity::class.java)
        assertLoggedIn("13900000001", "张三", "W1001", "PC001")
        // One tenant needs no choice.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.wheel_tenant) != null })
        // The device is now this account's, so another account can't use it.
        assertEquals(-2, runBlocking { AppRepository.verifyDevice("13800000000") }!!.code)
    }

    @Test
    fun accountLoginWithSeveralTenantsUsesTheTenantPickedOnTheWheel() {
        runBlocking { AppRepository.unBindDevice("13900000002", null, null) }
        val activity = start()
        passwordLogin(activity, "W1002", "abc123")
        val dialog = dialogWith(R.id.wheel_tenant)
        val wheel = dialog.findViewById<WheelPicker>(R.id.wheel_tenant)
        // A tap on the row below the middle one picks the second tenant.
        val y = wheel.height / 2f + wheel.height / 5f
        val time = SystemClock.uptimeMillis()
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, y, 0))
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        assertOpened(WebActivity::class.java)
        assertLoggedIn("13900000002", "李四", "W1002", "PC002")
    }

    @Test
    fun smsCodeLogin() {
        val activity = start()
        activity.binding.btnPhone.performClick()
        activity.binding.btnVerifyCode.performClick()
        activity.binding.etPhone.setText("13900000001")
        activity.binding.btnCode.performClick()
        toastShown("验证码已发送")
        assertFalse(activity.binding.btnCode.isEnabled)
        activity.binding.etCode.setText(smsCode("13900000001"))
        activity.binding.layoutLogin.performClick()
        assertOpened(WebActivity::class.java)
        assertLoggedIn("13900000001", "张三", "W1001", "PC001")
    }

    /** WeChat as the served SDK finds it: installed with its signing certificate, which the SDK holds. */
    private fun installWeChat() {
        val sdkClass = javaClass.classLoader!!.getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!
        val text = String(sdkClass.readBytes(), Charsets.ISO_8859_1)
        val certificate = text.substring(text.indexOf("308202")).takeWhile { it in "0123456789abcdef" }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(certificate))
        })
    }

    /**
     * WeChat (its stand-in) answers the auth request the app sent. The stand-in server knows a WeChat account
     * by its sign-in code, so the account of an earlier [code] signs in again with that code.
     */
    private fun weChatAuthorises(code: String? = null): String {
        val request = nextStarted("the auth request to WeChat")
        assertTrue(WeChatApp.answer(context, request))
        val answer = nextStarted("WeChat's answer")
        assertEquals(WXEntryActivity::class.java.name, answer.component?.className)
        code?.let { answer.putExtra("_wxapi_sendauth_resp_token", it) }
        open(WXEntryActivity::class.java, answer)
        return answer.getStringExtra("_wxapi_sendauth_resp_token")!!
    }

    @Test
    fun weChatLoginBindsAPhoneOnCode1020AndThenLogsInAtOnce() {
        installWeChat()
        var activity = start()
        activity.binding.btnWechat.performClick()
        val code = weChatAuthorises()
        // No account has this WeChat yet (1020): the phone-code dialog binds one.
        val bind = dialogWith(R.id.btn_get_code)
        assertEquals("确认绑定", bind.findViewById<TextView>(R.id.btn_confirm).text.toString())
        // The bind dialog can be cancelled: no loading dialog stays up over the login screen.
        assertTrue(ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing })
        confirmWithSmsCode(bind, "13900000001")
        toastShown("绑定成功")
        assertOpened(WebActivity::class.java)
        assertLoggedIn("13900000001", "张三", "W1001", "PC001")

        // The same WeChat account again: it has a phone now, so it logs in at once and binds this device.
        SP.putValue("lastUser_token", "")
        runBlocking { AppRepository.unBindDevice("13900000001", null, null) }
        activity = start()
        activity.binding.btnWechat.performClick()
        weChatAuthorises(code)
        assertOpened(WebActivity::class.java)
        assertTrue(SP.userToken().isNotEmpty())
        assertEquals(-2, runBlocking { AppRepository.verifyDevice("13800000000") }!!.code)
    }

    @Test
    fun oneTapLoginWithThisDevicesNumber() {
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setLine1Number("13900000001")
        val activity = start()
        activity.binding.tvLoginWithPhone.performClick()
        assertOpened(WebActivity::class.java)
        assertLoggedIn("13900000001", "张三", "W1001", "PC001")
    }

    @Test
    fun onACustomizedPhoneTheLoginGoesOnToFaceEnrolment() {
        SP.putValue("customized_phone", true)
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        val activity = start()
        passwordLogin(activity, "13900000001", "abc123")
        assertOpened(AddFaceImageActivity::class.java)
        assertTrue(SP.userToken().isNotEmpty())
    }

    // --- the rules the modes share ---

    @Test
    fun anAccountBoundToAnotherDeviceOffersRebindingWithAnSmsCode() {
        val activity = start()
        passwordLogin(activity, "13900000002", "abc123")
        val unbind = dialogWith(R.id.tv_apply_switch)
        val text = unbind.findViewById<TextView>(R.id.tv_apply_switch)
        val spanned = text.text as Spanned
        val span = spanned.getSpans(0, spanned.length, ClickableSpan::class.java).single()
        assertEquals("申请换绑", spanned.substring(spanned.getSpanStart(span), spanned.getSpanEnd(span)))
        span.onClick(text)
        val confirm = dialogWith(R.id.btn_get_code)
        assertEquals("13900000002", confirm.findViewById<EditText>(R.id.et_phone).text.toString())
        confirmWithSmsCode(confirm, "13900000002")
        toastShown("解绑成功,请重新登录！")
        activity.binding.layoutLogin.performClick()
        dialogWith(R.id.wheel_tenant).findViewById<View>(R.id.tv_confirm).performClick()
        assertOpened(WebActivity::class.java)
        assertLoggedIn("13900000002", "李四", "W1002", "PC001")
    }

    @Test
    fun aDeviceBoundToAnotherAccountRefusesTheLogin() {
        runBlocking { AppRepository.saveDevice("13900000001") }
        val activity = start()
        passwordLogin(activity, "W1000", "demo1234")
        toastShown("当前设备已绑定其他账号")
        assertNull(shadowOf(context as android.app.Application).nextStartedActivity)
        assertEquals("", SP.userToken())
    }

    @Test
    fun cancellingTheTenantChoiceStopsTheLogin() {
        runBlocking { AppRepository.unBindDevice("13900000002", null, null) }
        val activity = start()
        passwordLogin(activity, "13900000002", "abc123")
        dialogWith(R.id.wheel_tenant).findViewById<View>(R.id.tv_cancel).performClick()
        toastShown("请选择租户")
        assertEquals("", SP.userToken())
        assertEquals("", SP.platformCode())
    }

    @Test
    fun everyLoginNeedsTheAgreementTicked() {
        val activity = start(agreed = false)
        activity.binding.btnPhone.performClick()
        assertEquals(View.GONE, activity.binding.llPhone.visibility)
        activity.binding.etPhone.setText("13900000001")
        activity.binding.etPassword.setText("abc123")
        activity.binding.layoutLogin.performClick()
        activity.binding.btnWechat.performClick()
        activity.binding.tvLoginWithPhone.performClick()
        waitUntil("four refusals") { ShadowToast.shownToastCount() == 4 }
        assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(context as android.app.Application).nextStartedActivity)
    }

    @Test
    fun emptyAccountOrPasswordIsRefused() {
        val activity = start()
        passwordLogin(activity, "", "abc123")
        toastShown("请输入账号/手机号码")
        passwordLogin(activity, "13900000001", "")
        toastShown("请输入密码")
        assertEquals("", SP.userToken())
    }

    @Test
    fun thePrivacyPolicyIsAskedForUntilAgreed() {
        val activity = open(LoginActivity::class.java)
        dialogWith(R.id.tv_agree).findViewById<View>(R.id.tv_agree).performClick()
        assertTrue(SP.agreed())
        assertTrue(activity.binding.includeAgreement.cbAgreement.isChecked)
        assertEquals("2.0", SP.getValue("policyVersion", ""))
        val shown = ShadowDialog.getShownDialogs().size
        SP.putValue("agreementVersion", "")
        val again = open(LoginActivity::class.java)
        waitUntil("the protocols") { SP.getValue("agreementVersion", "") == "3.0" }
        assertTrue(again.binding.includeAgreement.cbAgreement.isChecked)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun forgottenPasswordOpensItsScreen() {
        val activity = start()
        activity.binding.btnPhone.performClick()
        activity.binding.tvForgetPassword.performClick()
        assertOpened(ForgetPasswordActivity::class.java)
    }
}
