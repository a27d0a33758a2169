package com.evmedex.im.helper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import com.evmedex.im.helper.FileJobs.answer
import com.evmedex.im.helper.FileJobs.post
import com.evmedex.im.helper.FileJobs.startedForResult
import com.evmedex.im.view.web.WebHome
import com.fenlenor.image.toByteArray
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkMarkerFileTest {
    @After
    fun close() = WebHome.closeAll()

    private val args = JSONObject().put("action", "camera").put("workMarker", 1).put("projectId", "P7")
        .put("workMarkerText", "2024-05-06 09:12:00 HUAWEI-张三").put("locationDesc", "上海市浦东新区")

    /** The camera app takes a grey photo into the file that the job asked for, its pixels stored turned by orientation. */
    private fun WebHome.takePhoto(width: Int = 1080, height: Int = 1920, orientation: Int = ExifInterface.ORIENTATION_NORMAL) {
        val camera = startedForResult()
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val photo = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).apply { eraseColor(Color.GRAY) }
        val taken = File(activity.cacheDir, "taken.jpg").apply { writeBytes(photo.toByteArray(Bitmap.CompressFormat.JPEG, 90)) }
        ExifInterface(taken).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
        activity.contentResolver.openOutputStream(output)!!.use { it.write(taken.readBytes()) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun aWatermarkedPhotoIsUploaded() {
        val page = FileJobs.page()

        val cb = page.post("workMarkerFile", args.put("isUploadObs", 1))
        page.takePhoto()

        val item = JSONArray(page.answer(cb).removePrefix("resolve: ")).getJSONObject(0)
        assertEquals("P7", item.getString("projectId"))
        val sent = URL(item.getString("attachmentUrl")).readBytes()
        val exif = ExifInterface(sent.inputStream())
        assertEquals("张三", String(Base64.decode(exif.getAttribute(ExifInterface.TAG_ARTIST), Base64.DEFAULT)))
        assertEquals("上海市浦东新区", String(Base64.decode(exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION), Base64.DEFAULT)))
        val picture = BitmapFactory.decodeByteArray(sent, 0, sent.size)
        // The logo stands in the top left corner.
        assertNotEquals(Color.GRAY, picture.getPixel(40, 40))
    }

    @Test
    fun aPhotoStoredSidewaysIsWatermarkedUpright() {
        val page = FileJobs.page()

        val cb = page.post("workMarkerFile", args.put("isUploadObs", 1))
        page.takePhoto(1920, 1080, ExifInterface.ORIENTATION_ROTATE_90)

        val sent = URL(JSONArray(page.answer(cb).removePrefix("resolve: ")).getJSONObject(0).getString("attachmentUrl")).readBytes()
        val picture = BitmapFactory.decodeByteArray(sent, 0, sent.size)
        assertEquals(1080 to 1920, picture.width to picture.height)
    }

    @Test
    fun aWatermarkedPhotoGoesToTheGalleryWhenNotUploaded() {
        val page = FileJobs.page()

        val cb = page.post("workMarkerFile", args.put("isUploadObs", 0))
        page.takePhoto()

        val item = JSONArray(page.answer(cb).removePrefix("resolve: ")).getJSONObject(0)
        assertTrue(item.getBoolean("success"))
        assertTrue(item.getString("path").substringAfterLast('/').startsWith("watermark_"))
        val saved = FileJobs.app.contentResolver.openInputStream(Uri.parse(item.getString("savedPath")))!!.readBytes()
        assertEquals("张三", String(Base64.decode(ExifInterface(saved.inputStream()).getAttribute(ExifInterface.TAG_ARTIST), Base64.DEFAULT)))
    }
}
