package com.evmedex.im.helper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.evmedex.im.helper.FileJobs.post
import com.evmedex.im.view.web.WebHome
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @After
    fun close() = WebHome.closeAll()


    @Test
    fun filesGoToTheSystemShareSheet() {
        val page = FileJobs.page()
        val files = listOf("a.jpg", "b.pdf").map { File(page.activity.cacheDir, it).apply { writeText(it) }.path }

        page.post("share", JSONObject().put("text", "发给同事").put("paths", JSONArray(files)))
        FileJobs.waitFor { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(page.activity).nextStartedActivityForResult
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, null)

        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        assertEquals("发给同事", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("a.jpg", "b.pdf"), streams.map { page.activity.contentResolver.openInputStream(it)!!.reader().readText() })
    }
}
