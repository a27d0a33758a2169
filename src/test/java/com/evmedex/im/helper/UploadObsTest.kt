package com.evmedex.im.helper

import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadObsTest {

    @Test
    fun smallAndLargeFilesReachTheBucket() = runBlocking {
        val activity = FileJobs.start()
        val small = File(activity.cacheDir, "note.txt").apply { writeText("hello obs") }
        val large = File(activity.cacheDir, "video.mp4").apply { writeBytes(ByteArray(10 * 1024 * 1024 + 5) { (it % 251).toByte() }) }
        val files = listOf(small, large).map { it.toFileData(projectId = "P1") }

        val result = FileUploadHelper.uploadObs(null, activity, files)!!

        assertEquals(2, result.length())
        for (i in 0 until 2) {
            val item = result.getJSONObject(i)
            val sent = files.first { it.fileKey == item.getString("filePath") }
            assertEquals(sent.name, item.getString("attachmentName"))
            assertArrayEquals(File(sent.path).readBytes(), URL(item.getString("attachmentUrl")).readBytes())
        }
    }
}
