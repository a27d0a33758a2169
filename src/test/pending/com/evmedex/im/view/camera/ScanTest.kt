package com.evmedex.im.view.camera

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.camera.standin.StandInCamera
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.evmedex.im.view.camera.scan.IMScanActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    @After
    fun tearDown() = StandInCamera.show(null)

    @Test
    fun scanReadsAQrCodeAndABarCode() {
        assertEquals(mapOf("success" to true, "result" to "https://app.example/p/42"), scan(BarcodeFormat.QR_CODE, "https://app.example/p/42"))
        assertEquals(mapOf("success" to true, "result" to "6901234567892"), scan(BarcodeFormat.EAN_13, "6901234567892"))
    }

    @Test
    fun refusedCameraPermissionAnswersAnEmptyResult() {
        val host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        var answer: Map<String, Any>? = null
        host.lifecycleScope.launch { answer = IMScanActivity.startForResult(host, "scanCode") }
        idle(300)
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(300)
        assertEquals(emptyMap<String, Any>(), answer)
    }

    private fun scan(format: BarcodeFormat, text: String): Map<String, Any?> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), IMScanActivity::class.java).putExtra("type", "scanCode")
        val scanner = Robolectric.buildActivity(IMScanActivity::class.java, intent).setup().get()
        idle(1000)
        StandInCamera.show(code(format, text))
        repeat(100) {
            if (scanner.isFinishing) {
                val extras = shadowOf(scanner).resultIntent.extras!!
                assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
                return extras.keySet().associateWith { extras.get(it) }
            }
            idle(50)
        }
        throw AssertionError("nothing was read")
    }

    /** The code drawn large in the middle of a white frame, where the finder looks. */
    private fun code(format: BarcodeFormat, text: String): Bitmap {
        val w = 480; val h = 640
        val matrix = MultiFormatWriter().encode(text, format, if (format == BarcodeFormat.QR_CODE) 160 else 240, if (format == BarcodeFormat.QR_CODE) 160 else 100)
        val pixels = IntArray(w * h) { Color.WHITE }
        val left = (w - matrix.width) / 2; val top = (h - matrix.height) / 2
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) pixels[(top + y) * w + left + x] = Color.BLACK
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
