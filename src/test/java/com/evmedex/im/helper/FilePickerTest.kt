package com.evmedex.im.helper

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import com.evmedex.im.helper.FileJobs.answer
import com.evmedex.im.helper.FileJobs.post
import com.evmedex.im.helper.FileJobs.startedForResult
import com.evmedex.im.view.web.WebHome
import com.fenlenor.extensions.toUri
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
    @After
    fun close() = WebHome.closeAll()


    @Test
    fun theSystemPickerGivesCopiesOfThePickedFiles() {
        val page = FileJobs.page()
        val files = listOf("a.pdf", "b.docx").map { File(page.activity.cacheDir, it).apply { writeText(it) } }

        val cb = page.post("filePicker", JSONObject().put("type", "all").put("count", 2))
        FileJobs.tap("本机文件")
        val picker = page.startedForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to true, picker.intent.action to picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val picked = ClipData.newRawUri(null, files[0].toUri()).apply { addItem(ClipData.Item(files[1].toUri())) }
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })

        val paths = JSONArray(page.answer(cb).removePrefix("resolve: "))
        assertEquals(listOf("a.pdf", "b.docx"), (0 until 2).map { File(paths.getString(it)).readText() })
    }

    @Test
    fun theCameraGivesOnePhotoToAnImagePicker() {
        val page = FileJobs.page()

        val cb = page.post("filePicker", JSONObject().put("type", "image"))
        FileJobs.tap("从相机获取")
        val camera = page.startedForResult()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        page.activity.contentResolver.openOutputStream(output)!!.use { it.write("photo".toByteArray()) }
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, null)

        val photo = JSONArray(page.answer(cb).removePrefix("resolve: ")).getJSONObject(0)
        assertEquals("photo" to "", File(photo.getString("path")).readText() to photo.getString("content"))
    }

    @Test
    fun theAlbumGivesThePickedMedia() {
        val page = FileJobs.page()

        // PictureSelector takes taps in the device's first 600 ms for double taps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val cb = page.post("filePicker", JSONObject().put("type", "video").put("count", 3))
        FileJobs.tap("相册")
        FileJobs.waitFor { SelectorProviders.getInstance().selectorConfig.onResultCallListener != null }
        val config = SelectorProviders.getInstance().selectorConfig
        assertEquals(3, config.maxSelectNum)
        // The user picks two videos in PictureSelector's album.
        val media = listOf("content://media/external/video/media/7", "content://media/external/video/media/9").map {
            LocalMedia.generateLocalMedia(it, "video/mp4").apply { fileName = it.substringAfterLast('/') + ".mp4" }
        }
        config.onResultCallListener.onResult(ArrayList(media))

        val uris = JSONArray(page.answer(cb).removePrefix("resolve: "))
        assertEquals(media.map { it.path }, (0 until uris.length()).map { uris.getString(it) })
    }

    @Test
    fun aRefusedAlbumRejects() {
        val page = FileJobs.page()
        shadowOf(FileJobs.app).denyPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO
        )

        val cb = page.post("filePicker", JSONObject().put("type", "image"))
        FileJobs.tap("相册")
        FileJobs.waitFor { shadowOf(page.activity).lastRequestedPermission != null }
        val asked = shadowOf(page.activity).lastRequestedPermission
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        assertTrue(page.answer(cb).startsWith("reject: "))
    }
}
