package com.evmedex.im.helper

import android.content.Intent
import android.util.Base64
import com.evmedex.im.helper.FileJobs.ask
import com.evmedex.im.helper.FileJobs.post
import com.evmedex.im.view.web.WebHome
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenDocTest {
    @After
    fun close() = WebHome.closeAll()


    @Test
    fun aPdfIsDownloadedAndOpenedInTheSystemViewer() {
        val page = FileJobs.page()
        val url = System.getProperty("evmedex.server") + "/files/privacy-policy.pdf"

        page.post("open", JSONObject().put("url", url))
        FileJobs.waitFor { shadowOf(FileJobs.app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }

        val viewer = shadowOf(FileJobs.app).nextStartedActivity
        assertEquals("application/pdf", viewer.type)
        assertArrayEquals(URL(url).readBytes(), FileJobs.app.contentResolver.openInputStream(viewer.data!!)!!.readBytes())
    }

    @Test
    fun aLocalDocumentGoesToThePageAsBase64() {
        val page = FileJobs.page()
        val doc = File(page.activity.cacheDir, "contract.txt").apply { writeText("合同内容") }

        val answer = page.ask("openDoc", JSONObject().put("path", doc.path))

        assertEquals("合同内容", String(Base64.decode(answer.removePrefix("resolve: "), Base64.NO_WRAP)))
        assertEquals("reject: ", page.ask("openDoc", JSONObject().put("path", "/none.txt")))
    }
}
