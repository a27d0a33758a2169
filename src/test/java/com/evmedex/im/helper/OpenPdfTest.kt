package com.evmedex.im.helper

import android.content.Intent
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenPdfTest {

    @Test
    fun aPdfIsDownloadedAndOpenedInTheSystemViewer() {
        FileJobs.start()
        val url = System.getProperty("evmedex.server") + "/files/privacy-policy.pdf"
        val loading = mutableListOf<Boolean>()

        FileJobs.run { OpenPdfHelper.open(url) { loading += it } }

        assertEquals(listOf(true, false), loading)
        val viewer = shadowOf(FileJobs.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", viewer.action to viewer.type)
        assertArrayEquals(URL(url).readBytes(), FileJobs.app.contentResolver.openInputStream(viewer.data!!)!!.readBytes())
    }
}
