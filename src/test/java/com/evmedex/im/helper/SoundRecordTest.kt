package com.evmedex.im.helper

import android.media.MediaRecorder
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    fun aRecordingIsUploadedWithItsLength() = runBlocking {
        FileJobs.start()
        assertTrue(AudioRecordHelper.start())
        assertTrue(!AudioRecordHelper.start())

        val audio = AudioRecordHelper.stop()!!
        assertEquals(3L, audio.time)
        val url = FileUploadHelper.uploadObsFile(audio.file.toFileData(projectId = "P4"))
        assertEquals("aac sound", URL(url).readText())
        assertEquals(null, AudioRecordHelper.stop())
    }
}
