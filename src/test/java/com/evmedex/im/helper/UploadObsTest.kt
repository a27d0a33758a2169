package com.evmedex.im.helper

import androidx.lifecycle.lifecycleScope
import com.evmedex.im.helper.FileJobs.ask
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.web.WebHome
import java.io.File
import java.net.URL
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadObsTest {
    @After
    fun close() = WebHome.closeAll()


    @Test
    fun smallAndLargeFilesReachTheBucket() {
        val page = FileJobs.page()
        val small = File(page.activity.cacheDir, "note.txt").apply { writeText("hello obs") }
        val large = File(page.activity.cacheDir, "video.mp4").apply { writeBytes(ByteArray(10 * 1024 * 1024 + 5) { (it % 251).toByte() }) }

        val answer = page.ask("uploadObs", JSONObject().put("projectId", "P1").put("files", JSONArray(listOf(small.path, large.path))))

        val result = JSONArray(answer.removePrefix("resolve: "))
        assertEquals(2, result.length())
        for (item in (0 until 2).map { result.getJSONObject(it) }) {
            val sent = File(item.getString("filePath"))
            assertEquals(sent.name to "P1", item.getString("attachmentName") to item.getString("projectId"))
            assertArrayEquals(sent.readBytes(), URL(item.getString("attachmentUrl")).readBytes())
        }
    }

    @Test
    fun inputTheCodeChecksGetsItsMessage() {
        val page = FileJobs.page()
        assertEquals("reject: 参数异常", page.ask("uploadObs", JSONObject().put("projectId", "P1")))
        assertEquals("reject: []", page.ask("uploadObs", JSONObject().put("files", JSONArray())))
    }

    @Test
    fun theUploadLogReachesTheServer() {
        val page = FileJobs.page()
        // saveLog answers with the number of logs the server holds.
        val logCount = { runBlocking { AppRepository.saveLog(null, "P3", "", "", "", "{}", null)!!.data.toString().toInt() } }
        val before = logCount()
        val file = File(page.activity.cacheDir, "invoice.jpg").apply { writeText("invoice") }

        page.ask("uploadObs", JSONObject().put("aiParams", JSONObject().put("attType", "invoice")).put("files", JSONArray(listOf(file.path))))
        runBlocking { withTimeout(30_000) { page.activity.lifecycleScope.coroutineContext.job.children.toList().joinAll() } }

        assertEquals(before + 2, logCount())
    }
}
