package com.evmedex.im.view.web

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Handler
import androidx.camera.standin.StandInCamera
import com.fenlenor.android.manager.PermissionManager
import com.evmedex.im.helper.FileJobs
import com.evmedex.im.view.App
import com.evmedex.im.view.camera.BaseCameraWidget
import com.evmedex.im.view.camera.face.FaceActivity
import com.evmedex.im.view.face.AddFaceImageActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URL
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

/** The page's face plugins: enrolment through the face screen, and a monitoring photo from the front camera. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, shadows = [FaceBridgeTest.StillCapture::class, FaceBridgeTest.JpegImage::class])
class FaceBridgeTest {

    @After
    fun close() {
        WebHome.closeAll()
        StandInCamera.show(null)
        BaseCameraWidget.onAnalyzer = null
        // PermissionManager remembers for the process what it asked for: a camera refused here is refused for no other test.
        ReflectionHelpers.getStaticField<MutableSet<String>>(PermissionManager::class.java, "requestedPermissions").remove(Manifest.permission.CAMERA)
    }

    @Test
    fun faceByAddAnswersTheToolScreensResult() {
        val home = WebHome.open()
        val (started, screen) = home.opens("faceByAdd", "add", AddFaceImageActivity::class.java)
        assertTrue(started.intent.getBooleanExtra("isTools", false))

        // The screen, as a tool, ends with the uploaded picture's url instead of opening the home page.
        screen.get().finishAddFace(true, "https://oss.example/face.jpg")
        home.handBack(started, screen)
        assertEquals("resolve: https://oss.example/face.jpg", with(FileJobs) { home.answer("add") })
    }

    @Test
    fun faceByAddRefusedCameraRejects() {
        val home = WebHome.open()
        home.send("faceByAdd", cb = "add")
        // CAMERA may have been asked for by an earlier test: then it is refused without a dialog.
        home.idle()
        shadowOf(home.activity).lastRequestedPermission?.let {
            home.activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        assertEquals("reject: ", with(FileJobs) { home.answer("add") })
        val started = generateSequence { shadowOf(home.activity).nextStartedActivityForResult }.map { it.intent.component?.className }
        assertTrue(started.none { it == AddFaceImageActivity::class.java.name })
    }

    @Test
    fun faceByMonitorUploadsTheFrontCamerasPhoto() {
        val home = WebHome.open()
        shadowOf(home.app).grantPermissions(Manifest.permission.CAMERA)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(home.app.getSystemService(CameraManager::class.java)).addCamera("1", front)

        val answer = with(FileJobs) { home.ask("faceByMonitor", null) }
        assertTrue(answer, answer.startsWith("resolve: "))
        assertArrayEquals(photo, URL(answer.removePrefix("resolve: ")).readBytes())
    }

    @Test
    fun getImageFrameSendsFramesUntilThePageClosesThem() {
        val home = WebHome.open()
        val (started, screen) = home.opens("getImageFrame", "frames", FaceActivity::class.java)
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        StandInCamera.show(frame)
        home.waitFor { home.script?.takeIf { it.contains("window.acceptImageFrame(") } }

        // The page has its frame: its script calls closeImageFrame, and the next frame ends the face screen.
        home.send("closeImageFrame")
        StandInCamera.show(frame)
        home.waitFor { screen.get().isFinishing.takeIf { it } }
        home.handBack(started, screen)
        assertEquals("resolve: true", with(FileJobs) { home.answer("frames") })
    }

    /** With the camera granted, the page's call opens [type] for a result: that screen, built from the intent it got. */
    private fun <T : Activity> WebHome.opens(plugin: String, cb: String, type: Class<T>): Pair<ShadowActivity.IntentForResult, ActivityController<T>> {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        send(plugin, cb = cb)
        val started = waitFor { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(type.name, started.intent.component!!.className)
        return started to Robolectric.buildActivity(type, started.intent).setup()
    }

    /** The screen's result goes back to the page's activity, and the screen closes. */
    private fun WebHome.handBack(started: ShadowActivity.IntentForResult, screen: ActivityController<*>) {
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
        screen.pause().stop().destroy()
    }

    /** The front lens under Camera2: a still capture exposes one frame into each of the request's readers. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class StillCapture : ShadowCameraCaptureSessionImpl() {
        @Implementation
        override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            request.targets.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
            return 1
        }
    }

    /** That frame as the JPEG the sensor made of it. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class JpegImage : ShadowImageReader.ShadowSurfaceImage() {
        @Implementation
        fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(photo)
        })
    }

    companion object {
        val photo: ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(72, 128, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    }
}
