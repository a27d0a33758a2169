package com.evmedex.im.view.camera

import android.graphics.RectF
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evmedex.im.view.camera.scan.ScanContract
import com.evmedex.im.view.camera.scan.ScanWidget
import com.fenlenor.android.mvi.event.EventProcessor
import com.fenlenor.util.PhoneUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanCropTest {

    /** A finder of half the screen each way, on a landscape frame under a portrait screen: the crop is in the frame's own axes. */
    @Test
    fun frameIsCutToTheFinderRectangle() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val finder = RectF(0f, 0f, PhoneUtil.screenWidth() / 2f, PhoneUtil.screenHeight() / 2f)
        val events = mutableListOf<ScanContract.ViewEvent>()
        val widget = object : ScanWidget(activity.lifecycleScope) {
            override fun getFinderRct() = finder
            fun feed(width: Int, height: Int) = runBlocking { onAnalyzer(width, height, ByteArray(width * height * 3 / 2)) }
        }
        widget.setEventProcessor(activity.lifecycleScope, EventProcessor { events += it })
        widget.feed(640, 480)
        shadowOf(Looper.getMainLooper()).idle()
        val crop = (events.single() as ScanContract.ViewEvent.AnalyzerEvent).image.getFinderBitmap()
        assertEquals(320, crop.width)
        assertEquals(240, crop.height)
    }
}
