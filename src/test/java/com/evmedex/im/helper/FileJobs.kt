package com.evmedex.im.helper

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.web.WebHome
import java.io.File
import java.time.Duration
import java.util.concurrent.locks.LockSupport
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * The web home (WebHome) as the file jobs find it: the permissions they ask for granted, a business
 * session on the stand-in server (as the page's updateToken leaves it), and the page's calls answered.
 */
object FileJobs {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var calls = 0

    fun page(): WebHome {
        // FileProvider keeps each authority's roots for the process; every test has a new data folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // CacheFileUtils' temp files lie in java.io.tmpdir, which Android points into the app's storage; here
        // the device's shared storage is put there, so that FileProvider can hand them to the camera app.
        ShadowEnvironment.setExternalStorageDirectory(File(System.getProperty("java.io.tmpdir")!!).toPath())
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE
        )
        val home = WebHome.open()
        val login = runBlocking {
            AppRepository.loginByPassword(
                """{"loginType":"PHONE_LOGIN","loginKey":"13900000001","password":"abc123"}""".toRequestBody("application/json".toMediaType())
            )
        }
        SP.putValue("businessToken", login?.data?.accessToken!!)
        return home
    }

    /** Calls a plugin and gives "resolve: <result>" or "reject: <result>". */
    fun WebHome.ask(plugin: String, args: Any?): String = answer(post(plugin, args))

    /** Calls a plugin and gives the callback id that its answer will carry. */
    fun WebHome.post(plugin: String, args: Any?): String = "files${++calls}".also { send(plugin, args, it) }

    fun WebHome.answer(cb: String): String {
        val answer = Regex("window\\.js(Resolve|Reject)\\(${Regex.escape(JSONObject.quote(cb))}, (.*)\\);$")
        var found: MatchResult? = null
        FileJobs.waitFor { answer.find(script ?: "").also { found = it } != null }
        return found?.let { it.groupValues[1].lowercase() + ": " + JSONArray("[${it.groupValues[2]}]").get(0) } ?: "no answer"
    }

    /** The activity that the job started for a result (a picker, the camera). */
    fun WebHome.startedForResult(): ShadowActivity.IntentForResult {
        FileJobs.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult
    }

    /** Turns the main looper, its clock going with real time, until the condition holds (at most a minute). */
    fun waitFor(condition: () -> Boolean) {
        repeat(6000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Robolectric turns Thread.sleep into clock time; the jobs' other threads need real time.
            LockSupport.parkNanos(10_000_000)
        }
    }

    /** Taps the text on the dialog that is showing, as the user does. */
    fun tap(text: String) {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && findText(ShadowDialog.getLatestDialog().window!!.decorView, text) != null }
        findText(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()
    }

    private fun findText(view: View, text: String): View? = view.takeIf { (it as? TextView)?.text?.toString() == text }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findText(group.getChildAt(it), text) } }
}
