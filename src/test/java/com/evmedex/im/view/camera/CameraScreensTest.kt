package com.evmedex.im.view.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.standin.StandInCamera
import com.evmedex.im.helper.FileData
import com.evmedex.im.view.camera.video.VideoActivity
import com.evmedex.im.widget.CircleButtonView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/** The camera screens on the stand-in camera device, which sees the pictures the tests show it. */
@RunWith(RobolectricTestRunner::class)
class CameraScreensTest {

    @After
    fun tearDown() {
        StandInCamera.show(null)
        StandInCamera.setVideo(null)
    }

    @Test
    fun photoTapGoesToPreviewAndFinishReturnsFileData() {
        val camera = start(CameraActivity::class.java, Intent().putExtra("projectId", "p1"))
        StandInCamera.show(picture(Color.BLUE))
        tap(find<CircleButtonView>(camera))
        val preview = waitForStarted(camera)
        val path = preview.getStringExtra("srcPath")!!
        assertTrue(preview.getBooleanExtra("isImage", false))
        assertTrue(File(path).length() > 0)

        val previewScreen = start(PreviewActivity::class.java, preview)
        findText(previewScreen, "完成").performClick()
        idle(500)
        assertTrue(previewScreen.isFinishing)
        val shadowPreview = shadowOf(previewScreen)
        assertEquals(Activity.RESULT_OK, shadowPreview.resultCode)
        assertEquals(path, shadowPreview.resultIntent.getStringExtra("srcPath"))

        shadowOf(camera).receiveResult(preview, Activity.RESULT_OK, shadowPreview.resultIntent)
        idle(500)
        val result = shadowOf(camera).resultIntent.getParcelableExtra<FileData>("result")!!
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        assertEquals(path, result.path)
        assertEquals("image/jpeg", result.mimeType)
    }

    @Test
    fun longPressRecordsWithTimerUntilTheRingIsFull() {
        StandInCamera.setVideo(File.createTempFile("recorded", ".mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) })
        val camera = start(CameraActivity::class.java, Intent())
        val button = find<CircleButtonView>(camera)
        button.maxDuration = 2_000L
        ShadowChoreographer.setPaused(true)
        val down = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        val timer = waitFor { findOrNull<TextView>(camera) { it.text.matches(Regex("\\d\\d:\\d\\d")) } }
        assertEquals(View.VISIBLE, timer.visibility)
        val preview = waitForStarted(camera)
        assertFalse(preview.getBooleanExtra("isImage", true))
        assertEquals(64L, File(preview.getStringExtra("srcPath")!!).length())
    }

    @Test
    fun videoPromptPagesByHundredCharactersThenSaves() {
        StandInCamera.setVideo(File.createTempFile("recorded", ".mp4").apply { writeText("video") })
        val tip = (0 until 250).joinToString("") { ('a' + it % 26).toString() }
        val video = start(VideoActivity::class.java, videoIntent(0, tip))
        findText(video, "开始录制").let { (it.parent as View).performClick() }
        idle(1000)
        val prompt = find<TextView>(video) { it.text.startsWith("abc") }
        assertEquals(tip.substring(0, 100), prompt.text.toString())
        val next = findText(video, "下一页").parent as View
        next.performClick()
        assertEquals(tip.substring(100, 200), prompt.text.toString())
        next.performClick()
        assertEquals(tip.substring(200, 250), prompt.text.toString())
        val save = findText(video, "保 存").parent as View
        assertEquals(View.GONE, save.visibility)
        next.performClick()
        assertEquals(View.VISIBLE, save.visibility)
        save.performClick()
        val preview = waitForStarted(video)
        assertEquals("video", File(preview.getStringExtra("srcPath")!!).readText())
        assertFalse(preview.getBooleanExtra("isImage", true))
    }

    @Test
    fun watermarkedVideoCopiesFontAndIconBeforePreview() {
        StandInCamera.setVideo(File.createTempFile("recorded", ".mp4").apply { writeText("video") })
        val video = start(VideoActivity::class.java, videoIntent(1, ""))
        findText(video, "开始录制").let { (it.parent as View).performClick() }
        idle(1000)
        (findText(video, "下一页").parent as View).performClick()
        (findText(video, "保 存").parent as View).performClick()
        val preview = waitForStarted(video)
        assertTrue(File(video.filesDir, "simhei.ttf").length() > 0)
        assertTrue(File(video.filesDir, "icon.png").length() > 0)
        assertTrue(File(preview.getStringExtra("srcPath")!!).exists())
    }

    // ---- helpers ----

    /** The extras FileSelectHelper.videoByCamera gives. */
    private fun videoIntent(workMarker: Int, tip: String) = Intent().putExtra("cameraType", "BACK").putExtra("workMarker", workMarker)
        .putExtra("workMarkerText", "2024-01-01 张三").putExtra("locationDesc", "某地").putExtra("tipTxt", tip)
        .putExtra("flag", "PreLoan").putExtra("projectId", "p1")

    private fun picture(color: Int) = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(type, intent.setClass(androidx.test.core.app.ApplicationProvider.getApplicationContext(), type)).setup().get()
        idle(1000)
        return activity
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitForStarted(activity: Activity): Intent = waitFor { shadowOf(activity).peekNextStartedActivityForResult()?.intent }

    private fun <T> waitFor(found: () -> T?): T {
        repeat(100) {
            found()?.let { return it }
            idle(50)
        }
        throw AssertionError("not there in time")
    }

    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    private fun findText(activity: Activity, text: String) = find<TextView>(activity) { it.text.toString() == text }

    private inline fun <reified T : View> find(activity: Activity, noinline match: (T) -> Boolean = { true }): T =
        findOrNull(activity, match) ?: throw AssertionError("no such view")

    private inline fun <reified T : View> findOrNull(activity: Activity, noinline match: (T) -> Boolean): T? =
        find(activity.window.decorView, T::class.java, match)

    private fun <T : View> find(view: View, type: Class<T>, match: (T) -> Boolean): T? {
        if (type.isInstance(view) && match(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, match)?.let { return it }
        return null
    }
}
