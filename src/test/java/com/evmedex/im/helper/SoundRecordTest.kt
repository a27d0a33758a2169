package com.evmedex.im.helper

import android.media.MediaRecorder
import com.evmedex.im.helper.FileJobs.ask
import com.evmedex.im.view.web.WebHome
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SoundRecordTest.Microphone::class])
class SoundRecordTest {
    @After
    fun close() = WebHome.closeAll()


    /** The device: on stop, 2.5 s of sound stand in the recorder's output file. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @RealObject
        private lateinit var recorder: MediaRecorder

        @Implementation
        override fun stop() {
            val file = ReflectionHelpers.getField<File>(recorder, "mFile")
            file.writeText("aac sound")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(2500, 0))
            super.stop()
        }
    }

    @Test
    fun aRecordingIsUploadedWithItsLength() {
        val page = FileJobs.page()
        assertEquals("resolve: true", page.ask("soundRecord", JSONObject().put("action", "start")))
        assertEquals("reject: false", page.ask("soundRecord", JSONObject().put("action", "start")))

        val answer = JSONObject(page.ask("soundRecord", JSONObject().put("action", "stop").put("projectId", "P4")).removePrefix("resolve: "))

        assertEquals(3, answer.getInt("time"))
        assertEquals("aac sound", URL(answer.getString("url")).readText())
        assertEquals("reject: ", page.ask("soundRecord", JSONObject().put("action", "stop")))
    }
}
