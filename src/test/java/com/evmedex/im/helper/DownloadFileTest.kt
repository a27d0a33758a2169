package com.evmedex.im.helper

import android.provider.MediaStore
import com.evmedex.im.helper.FileJobs.post
import com.evmedex.im.view.web.WebHome
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadFileTest {
    @After
    fun close() = WebHome.closeAll()

    private val gif = byteArrayOf(
        0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0, -1, -1, -1, 0, 0, 0, 0x21, 0xF9.toByte(), 4, 1, 0, 0, 0,
        0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B
    )

    @Test
    fun downloadedPicturesLandInTheGallery() {
        val page = FileJobs.page()
        val urls = runBlocking {
            HuaWeiOBSHelper.initOBS()
            listOf(HuaWeiOBSHelper.upload("dl/hello.gif", gif), HuaWeiOBSHelper.upload("dl/wave.gif", gif))
        }
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val resolver = FileJobs.app.contentResolver
        val gallery = {
            resolver.query(images, arrayOf("_id", "_display_name", "relative_path"), null, null, "_id")!!.use {
                generateSequence { if (it.moveToNext()) listOf(it.getString(0), it.getString(1), it.getString(2)) else null }.toList()
            }
        }

        page.post("downloadFile", JSONObject().put("url", JSONArray(urls)))
        FileJobs.waitFor { gallery().size == 2 }

        val saved = gallery()
        assertEquals(listOf("hello.gif" to "DCIM/com.evmedex.im", "wave.gif" to "DCIM/com.evmedex.im"), saved.map { it[1] to it[2] })
        assertArrayEquals(gif, resolver.openInputStream(images.buildUpon().appendPath(saved[0][0]).build())!!.readBytes())
    }
}
