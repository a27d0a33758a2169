package com.evmedex.im.helper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {

    @Test
    fun filesGoToTheSystemShareSheet() = runBlocking {
        val activity = FileJobs.start()
        val files = listOf("a.jpg", "b.pdf").map { File(activity.cacheDir, it).apply { writeText(it) }.path }

        val shared = async { Utils.share(files, "发给同事") }
        yield()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)

        assertTrue(shared.await())
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        assertEquals("发给同事", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("a.jpg", "b.pdf"), streams.map { activity.contentResolver.openInputStream(it)!!.reader().readText() })
    }
}
