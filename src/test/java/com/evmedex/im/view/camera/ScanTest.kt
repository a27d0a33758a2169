package com.evmedex.im.view.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.standin.StandInCamera
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evmedex.im.view.camera.scan.IMScanActivity
import com.fenlenor.util.zxing.QRCode
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * scanCode: the permission, the scan screen, the codes it reads from camera frames and the extras it answers. Frames
 * reach the decoder through fenlenor's ImageConvert.nv21ToBitmap, which runs on the RenderScript stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {

    @Test
    fun grantedCameraOpensTheScannerAndAnswersItsExtrasWithoutUnderscoreKeys() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        var answer: Map<String, Any>? = null
        host.lifecycleScope.launch { answer = IMScanActivity.startForResult(host, "scanCode") }
        idle(300)
        val started = shadowOf(host).peekNextStartedActivityForResult().intent
        assertEquals(IMScanActivity::class.java.name, started.component!!.className)
        assertEquals("scanCode", started.getStringExtra("type"))
        val scanner = Robolectric.buildActivity(IMScanActivity::class.java, started).setup().get()
        idle(1000)
        assertFalse(scanner.isFinishing)

        val extras = Intent().putExtra("success", true).putExtra("result", "6901234567892").putExtra("_msg", "ok")
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, extras)
        idle(300)
        assertEquals(mapOf("success" to true, "result" to "6901234567892"), answer)
    }

    @Test
    fun framesShowingAQrCodeOrABarCodeFinishWithTheirText() {
        for ((text, code) in listOf(
            "https://example.org/scan" to QRCode.createQRCode("https://example.org/scan", 360, 20f),
            "6901234567892" to barCode("6901234567892"),
        )) {
            val started = Intent().putExtra("type", "scanCode")
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
            val scanner = Robolectric.buildActivity(IMScanActivity::class.java, started).setup().get()
            val picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            Canvas(picture).drawBitmap(code, (720 - code.width) / 2f, (1280 - code.height) / 2f, null)
            StandInCamera.show(picture)
            idle(1500)
            StandInCamera.show(null)
            assertTrue(scanner.isFinishing)
            val result = shadowOf(scanner).resultIntent
            assertEquals(true, result.getBooleanExtra("success", false))
            assertEquals(text, result.getStringExtra("result"))
        }
    }

    @Test
    fun framesWithoutACodeLeaveNoCollectorBehind() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(IMScanActivity::class.java, Intent().putExtra("type", "scanCode")).setup().get()
        val collectors = { scanner.viewModel.viewModelScope.coroutineContext.job.children.count() }
        val before = collectors()

        val blank = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        repeat(5) {
            StandInCamera.show(blank)
            idle(300)
        }
        StandInCamera.show(null)
        idle(300)

        assertFalse(scanner.isFinishing)
        assertTrue("${collectors()} after $before", collectors() <= before)
    }

    private fun barCode(text: String): Bitmap {
        val matrix = EAN13Writer().encode(text, BarcodeFormat.EAN_13, 380, 160)
        return Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until width) for (y in 0 until height) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    @Test
    fun refusedCameraPermissionAnswersAnEmptyResult() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var answer: Map<String, Any>? = null
        host.lifecycleScope.launch { answer = IMScanActivity.startForResult(host, "scanCode") }
        idle(300)
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(300)
        assertEquals(emptyMap<String, Any>(), answer)
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
