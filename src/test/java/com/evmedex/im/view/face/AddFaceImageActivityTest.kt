package com.evmedex.im.view.face

import android.graphics.Bitmap
import android.os.Looper
import android.widget.TextView
import androidx.camera.standin.StandInCamera
import com.evmedex.im.R
import com.evmedex.im.view.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Face enrolment on the stand-in front camera, up to the feature step, where the hidden model stops it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class AddFaceImageActivityTest {

    private val screen = Robolectric.buildActivity(AddFaceImageActivity::class.java)

    /** The screen is closed, its camera with it: a camera left running feeds the main looper of the tests after. */
    @After
    fun tearDown() {
        StandInCamera.show(null)
        screen.pause().stop().destroy()
    }

    @Test
    fun framesGiveTipsUntilTheHeldFaceReachesTheHiddenModel() {
        val activity = screen.setup().get()
        idle(500)
        val tips = activity.findViewById<TextView>(R.id.tips_view)
        assertEquals("未检测到人脸", tipFor(tips, face(0)))
        assertEquals("靠近摄像头", tipFor(tips, face(100)))
        assertEquals("离摄像头远一点", tipFor(tips, face(640)))
        // A frontal face of a good size, held still for more than a second, is accepted; its feature
        // needs the model that only the native engine's key opens.
        val stopped = runCatching {
            repeat(10) { tipFor(tips, face(300)) }
        }.exceptionOrNull()
        assertEquals("平视正对摄像头", tips.text.toString())
        assertTrue(stopped.toString(), stopped is UninitializedPropertyAccessException)
    }

    /** A front-camera picture: dark ground with a lit square of the given side in its middle. */
    private fun face(side: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff101010.toInt()) }
        for (y in 640 - side / 2 until 640 + side / 2) for (x in 360 - side / 2 until 360 + side / 2) {
            bitmap.setPixel(x, y, 0xffc8a080.toInt())
        }
        return bitmap
    }

    private fun tipFor(tips: TextView, picture: Bitmap): String {
        StandInCamera.show(picture)
        idle(600)
        return tips.text.toString()
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
