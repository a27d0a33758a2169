package com.evmedex.im.helper

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.SystemClock
import com.evmedex.im.helper.FileJobs.answer
import com.evmedex.im.helper.FileJobs.post
import com.evmedex.im.helper.FileJobs.startedForResult
import com.evmedex.im.view.web.WebHome
import com.fenlenor.extensions.toUri
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DoubleUtils
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChooseFileTest {
    @After
    fun close() = WebHome.closeAll()


    @Test
    fun pickedFilesAreUploadedOneOrMany() {
        val page = FileJobs.page()
        val files = listOf("id-front.jpg", "id-back.jpg", "contract.pdf").map { File(page.activity.cacheDir, it).apply { writeText(it) } }
        val choose = { count: Int, pick: (Intent) -> Unit ->
            val cb = page.post("chooseFile", JSONObject().put("action", "file").put("count", count).put("projectId", "P6"))
            val picker = page.startedForResult()
            assertEquals(count > 1, picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().also(pick))
            JSONArray(page.answer(cb).removePrefix("resolve: "))
        }

        val one = choose(1) { it.data = files[2].toUri() }
        val two = choose(2) { it.clipData = ClipData.newRawUri(null, files[0].toUri()).apply { addItem(ClipData.Item(files[1].toUri())) } }

        for ((result, sent) in listOf(one to files.takeLast(1), two to files.take(2))) {
            val items = (0 until result.length()).map { result.getJSONObject(it) }.sortedBy { it.getString("attachmentName") }
            assertEquals(sent.map { it.name }.sorted(), items.map { it.getString("attachmentName") })
            assertEquals(sent.map { it.name }.sorted(), items.map { URL(it.getString("attachmentUrl")).readText() })
            assertEquals(listOf("P6"), items.map { it.getString("projectId") }.distinct())
        }
    }

    @Test
    fun albumPicksAreUploadedWithTheirNames() {
        val page = FileJobs.page()
        val photo = File(page.activity.cacheDir, "id-front.jpg").apply { writeText("front") }
        // PictureSelector takes a call within 600 ms of its last one (another test's, on this clock) for a double tap.
        ReflectionHelpers.setStaticField(DoubleUtils::class.java, "lastClickTime", SystemClock.elapsedRealtime() - 600)
        val earlier = SelectorProviders.getInstance().selectorConfig.onResultCallListener
        val cb = page.post("chooseFile", JSONObject().put("action", "album").put("projectId", "P7"))
        FileJobs.waitFor { SelectorProviders.getInstance().selectorConfig.onResultCallListener.let { it != null && it != earlier } }
        // PictureSelector's album gives each item its display name.
        val media = LocalMedia.generateLocalMedia(photo.toUri().toString(), "image/jpeg").apply { fileName = photo.name }
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(media))

        val sent = JSONArray(page.answer(cb).removePrefix("resolve: ")).getJSONObject(0)
        assertEquals(listOf("id-front.jpg", "jpg", "front"), listOf(sent.getString("attachmentName"), sent.getString("attachmentType"), URL(sent.getString("attachmentUrl")).readText()))
    }

    @Test
    fun aCancelledPickerGivesAnEmptyArray() {
        val page = FileJobs.page()
        val cb = page.post("chooseFile", JSONObject().put("action", "file"))
        shadowOf(page.activity).receiveResult(page.startedForResult().intent, Activity.RESULT_CANCELED, null)
        assertEquals("reject: []", page.answer(cb))
    }
}
