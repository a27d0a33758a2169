package com.evmedex.im.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.evmedex.im.helper.FileJobs.ask
import com.evmedex.im.view.web.WebHome
import com.fenlenor.image.toByteArray
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadGpsTest {
    @After
    fun close() = WebHome.closeAll()


    @Test
    fun aHeicPhotoGoesUpAsACompressedJpg() {
        val page = FileJobs.page()
        val photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.RGB_565).apply { eraseColor(Color.BLUE) }
        // The platform decodes the photo by its content; the suffix makes it a HEIC.
        val heic = File(page.activity.cacheDir, "site.heic").apply { writeBytes(photo.toByteArray(Bitmap.CompressFormat.JPEG, 100)) }

        val answer = page.ask("uploadGps", JSONObject().put("projectId", "P5").put("files", JSONArray(listOf(heic.path, "/none.jpg"))))

        val url = JSONArray(answer.removePrefix("resolve: ")).let { assertEquals(1, it.length()); it.getString(0) }
        assertTrue(url.endsWith("site.jpg"))
        val sent = URL(url).readBytes()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(sent, 0, sent.size, bounds)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), sent.take(2))
        assertEquals(1920 to 1440, bounds.outWidth to bounds.outHeight)
        assertEquals("reject: 参数异常", page.ask("uploadGps", JSONObject().put("projectId", "P5")))
    }
}
