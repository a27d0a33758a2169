package com.evmedex.im.view.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evmedex.im.view.camera.scan.IMScanActivity
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * scanCode: the permission, the scan screen and the extras it answers. The decoding of a frame is not run here:
 * frames reach the decoder through fenlenor's ImageConvert.nv21ToBitmap (RenderScript), which draws nothing under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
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
