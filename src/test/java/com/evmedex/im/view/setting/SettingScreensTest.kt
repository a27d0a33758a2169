package com.evmedex.im.view.setting

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evmedex.im.R
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.LoginActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** The settings screens against the stand-in server, each job from its screen to LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingScreensTest {

    private val phone = "13900000003"

    @Before
    fun server() {
        // .ci/run starts the server (log: target/stub-server.log); started here when it is not up.
        val url = URL(System.getProperty("evmedex.server") ?: "http://127.0.0.1:18080".also { System.setProperty("evmedex.server", it) })
        if (runCatching { Socket(url.host, url.port).close() }.isFailure) {
            StubServer.start(url.port, File("stubs/server/seed.json"), Files.createTempDirectory("stub-server").toFile())
        }
    }

    /** The SMS code the server last logged for [phone]. */
    private fun smsCode(): String {
        val log = File("target/stub-server.log").takeIf { it.exists() }?.readText().orEmpty() + out
        return Regex("""\[sms] to $phone: verification code (\d+)""").findAll(log).last().groupValues[1]
    }

    /** Runs the main looper until [done], while the requests go to the server. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun toastShown(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    private fun login(password: String) = runBlocking {
        val body = JSONObject().put("loginType", "PHONE_LOGIN").put("loginKey", phone).put("password", password).toString()
        AppRepository.loginByPassword(body.toRequestBody("application/json;charset=UTF-8".toMediaType()))?.data?.accessToken
    }

    private fun <T : Activity> open(type: Class<T>) =
        Robolectric.buildActivity(type, Intent(ApplicationProvider.getApplicationContext(), type).putExtra("phone", phone)).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.startedLogin() = shadowOf(this).nextStartedActivity?.component?.className == LoginActivity::class.java.name

    @Test
    fun forgotPasswordResetsWithTheSentCodeOnly() {
        val screen = open(ForgetPasswordActivity::class.java)
        screen.type(R.id.et_phone, phone)
        screen.click(R.id.btn_code)
        toastShown("验证码发送成功")
        // The countdown holds the button until it may send again.
        val send = screen.findViewById<Button>(R.id.btn_code)
        assertFalse(send.isEnabled)
        assertEquals("60秒后重新获取", send.text.toString())

        val code = smsCode()
        screen.type(R.id.et_code, if (code == "000000") "111111" else "000000")
        screen.type(R.id.et_password, "reset789")
        screen.click(R.id.layout_change)
        toastShown("验证码错误或已过期")
        assertFalse(screen.isFinishing)

        screen.type(R.id.et_code, code)
        screen.click(R.id.layout_change)
        waitFor { screen.isFinishing }
        assertTrue(screen.startedLogin())
        val token = login("reset789")!!
        SP.putValue("lastUser_token", token)
        assertEquals(0, runBlocking { AppRepository.updUserPassWord("abc123", "reset789") }?.code)
    }

    @Test
    fun unbindingTheDeviceLeavesNoBoundDevice() {
        val screen = open(DeviceBindActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals("Xiaomi 13", screen.findViewById<TextView>(R.id.tv_device_name).text.toString())

        screen.click(R.id.btn_unbind)
        toastShown("解绑成功！")
        assertTrue(screen.isFinishing)
        assertTrue(screen.startedLogin())

        val again = open(DeviceBindActivity::class.java)
        waitFor { (again.findViewById<RecyclerView>(R.id.recycler).adapter?.itemCount ?: 0) > 0 }
        assertEquals("", again.findViewById<TextView>(R.id.tv_device_name).text.toString())
        assertNull(runBlocking { AppRepository.selectByPhone(phone) }!!.data.find { it.isBind == 1 })
        // The seed's binding back, for the other tests on this server.
        SP.putValue("deviceIMEI", "b7e2d9a0-wangwu-phone")
        runBlocking { AppRepository.saveDevice(phone) }
    }

    @Test
    fun passwordChangeChecksTheOldAndTheConfirmation() {
        SP.putValue("lastUser_token", login("abc123")!!)
        SP.putValue("msgId", "m1")
        val screen = open(PasswordSettingActivity::class.java)
        // The eye shows the typed password and hides it again.
        val old = screen.findViewById<EditText>(R.id.et_old_password)
        screen.click(R.id.iv_password_toggle1)
        assertFalse(old.transformationMethod is PasswordTransformationMethod)
        screen.click(R.id.iv_password_toggle1)
        assertTrue(old.transformationMethod is PasswordTransformationMethod)
        screen.type(R.id.et_old_password, "abc123")
        screen.type(R.id.et_new_password, "new456")
        screen.type(R.id.et_confirm_password, "new457")
        screen.click(R.id.btn_confirm)
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast())

        screen.type(R.id.et_old_password, "wrong")
        screen.type(R.id.et_confirm_password, "new456")
        screen.click(R.id.btn_confirm)
        toastShown("密码修改失败")
        assertFalse(screen.isFinishing)

        screen.type(R.id.et_old_password, "abc123")
        screen.click(R.id.btn_confirm)
        toastShown("密码修改成功")
        assertTrue(screen.isFinishing)
        assertTrue(screen.startedLogin())
        assertEquals("", SP.userToken())
        assertEquals("", SP.getValue("msgId", "?"))
        SP.putValue("lastUser_token", login("new456")!!)
        assertEquals(0, runBlocking { AppRepository.updUserPassWord("abc123", "new456") }?.code)
    }

    @Test
    fun userSettingsLeadToTheirScreensAndLogOff() {
        val token = login("abc123")!!
        SP.putValue("lastUser_token", token)
        val screen = open(UserSettingActivity::class.java)
        screen.click(R.id.tv_device)
        assertEquals(DeviceBindActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        screen.click(R.id.tv_mima)
        assertEquals(phone, shadowOf(screen).nextStartedActivity.getStringExtra("phone"))

        screen.click(R.id.btn_logout)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        toastShown("账号注销成功，您可以重新登录！")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(screen.isFinishing)
        assertTrue(screen.startedLogin())
        // The session is over on the server.
        assertEquals(401, runBlocking { AppRepository.logoutUserTwoByLongUserId() }?.code)
    }

    private companion object {
        /** This JVM's output, where a server started here logs its SMS codes. */
        val out = ByteArrayOutputStream().also { copy ->
            val std = System.out
            System.setOut(PrintStream(object : OutputStream() {
                override fun write(b: Int) {
                    std.write(b)
                    synchronized(copy) { copy.write(b) }
                }
            }, true))
        }
    }
}
