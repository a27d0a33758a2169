package com.evmedex.im.model.repository

import com.evmedex.im.model.SP
import com.evmedex.im.view.App
import java.awt.image.BufferedImage
import java.io.File
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer

/** AppRepository against the stand-in server, called as the login, device and face screens call it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class AppRepositoryTest {

    @Before
    fun server() {
        // .ci/run starts the server where surefire's evmedex.server points; started here when it is not up.
        val url = URL(System.getProperty("evmedex.server") ?: "http://127.0.0.1:18080".also { System.setProperty("evmedex.server", it) })
        if (runCatching { Socket(url.host, url.port).close() }.isFailure) {
            StubServer.start(url.port, File("stubs/server/seed.json"), Files.createTempDirectory("stub-server").toFile())
        }
    }

    private fun loginBody(loginType: String, key: String, password: String) =
        JSONObject().put("loginType", loginType).put("loginKey", key).put("password", password).toString()
            .toRequestBody("application/json;charset=UTF-8".toMediaType())

    @Test
    fun passwordLoginGivesATokenThatLaterCallsCarry() = runBlocking {
        val tenants = AppRepository.getTenantListByPhone("13900000002", null)!!
        assertEquals(listOf("PC001", "PC002"), tenants.data.map { it.platformCode })
        SP.putValue("platformCode", "PC002")

        val login = AppRepository.loginByPassword(loginBody("WORK_CODE_LOGIN", "W1002", "abc123"))!!
        assertEquals(0, login.code)
        assertEquals("13900000002", login.data.userVO?.phone)
        assertEquals("PC002", login.data.tenant?.platformCode)

        SP.putValue("lastUser_token", login.data.accessToken!!)
        assertEquals(0, AppRepository.logoutUserTwoByLongUserId()!!.code)
        // The session has ended, so the same token is refused now.
        assertEquals(401, AppRepository.logoutUserTwoByLongUserId()!!.code)
    }

    @Test
    fun wrongPasswordFails() = runBlocking {
        val login = AppRepository.loginByPassword(loginBody("PHONE_LOGIN", "13900000001", "wrong"))!!
        assertNotEquals(0, login.code)
        assertEquals("账号或密码错误", login.message)
        assertEquals(null, login.data)
    }

    @Test
    fun verifyDeviceTellsABoundAccountAndABoundDevice() = runBlocking {
        val phone = "13900000001"
        val other = "13800000000"
        AppRepository.unBindDevice(phone, null, null)
        AppRepository.unBindDevice(other, null, null)
        SP.putValue("deviceIMEI", "device-${System.nanoTime()}")
        assertEquals(0, AppRepository.verifyDevice(phone)!!.code)
        assertEquals(0, AppRepository.saveDevice(phone)!!.code)

        // The same device belongs to phone, so another account may not use it.
        val boundDevice = AppRepository.verifyDevice(other)!!
        assertEquals(-2, boundDevice.code)
        assertEquals("当前设备已绑定其他账号", boundDevice.errorMsg)
        assertEquals(-1, AppRepository.saveDevice(other)!!.code)

        // From a new device the account is bound elsewhere; message carries its phone for the rebind dialog.
        SP.putValue("deviceIMEI", "device-${System.nanoTime()}")
        val boundAccount = AppRepository.verifyDevice("W1001", 1)!!
        assertEquals(-1, boundAccount.code)
        assertEquals(phone, boundAccount.message)
        assertEquals(phone, AppRepository.selectByPhone(phone)!!.data.single { it.isBind == 1 }.phone)
    }

    @Test
    fun faceUploadIsStoredAndEnrolsTheFace() = runBlocking {
        val image = BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 120) for (y in 0 until 160) image.setRGB(x, y, if (x < 60 == y < 80) 0xE0C0A0 else 0x302010)
        val file = File.createTempFile("face_", ".jpg").apply { ImageIO.write(image, "jpg", this) }

        val upload = AppRepository.uploadFaceFile(file.name, AppRepository.faceParams("张三", "W1001"), file.path)!!
        val person = upload.actionResult?.face_face_search_by_person_face_add?.result?.face_search_by_person?.single()
        assertEquals("W1001", person?.req_person_id)
        assertEquals(true, person?.match)
        assertArrayEquals(file.readBytes(), URL(upload.fileUrl).readBytes())

        val face = AppRepository.facialRecognition("W1001")!!
        assertEquals("pass", face.data.type)
        assertTrue(face.data.loginResult?.accessToken!!.isNotEmpty())
    }
}
