package com.evmedex.im.helper

import androidx.lifecycle.lifecycleScope
import com.evmedex.im.model.repository.AppRepository
import java.io.File
import java.net.URL
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

    @Test
    fun theUploadLogReachesTheServer() = runBlocking {
        val activity = FileJobs.start()
        // saveLog answers with the number of logs the server holds.
        val logCount = suspend { AppRepository.saveLog(null, "P3", "", "", "", "{}", null)!!.data.toString().toInt() }
        val before = logCount()

        val file = File(activity.cacheDir, "invoice.jpg").apply { writeText("invoice") }.toFileData(projectId = "P3")
        FileUploadHelper.uploadObs(JSONObject("""{"attType":"invoice"}"""), activity, listOf(file))
        activity.lifecycleScope.coroutineContext.job.children.toList().joinAll()

        assertEquals(before + 2, logCount())
    }
}
