package com.evmedex.im.helper

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.util.ContextHolder
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration
import com.evmedex.im.view.WebActivity
import java.net.URLEncoder
import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf

/**
 * What the file jobs find when the page calls them: the store, a business session on the stand-in
 * server (as the page's updateToken leaves it), the permissions granted and an activity on top.
 */
object FileJobs {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun start(): FragmentActivity {
        ContextHolder.set(app)
        // FileProvider keeps each authority's roots for the process; every test has a new data folder.
        (ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache")).clear()
        // CacheFileUtils' temp files lie in java.io.tmpdir, which Android points into the app's storage; here
        // the device's shared storage is put there, so that FileProvider can hand them to the camera app.
        ShadowEnvironment.setExternalStorageDirectory(File(System.getProperty("java.io.tmpdir")!!).toPath())
        MMKV.initialize(app)
        LifecycleManager.init(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE
        )
        val login = runBlocking {
            AppRepository.loginByPassword(
                """{"loginType":"PHONE_LOGIN","loginKey":"13900000001","password":"abc123"}""".toRequestBody("application/json".toMediaType())
            )
        }
        SP.putValue("businessToken", login?.data?.accessToken!!)
        return Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /** The web home page with the page's side played by the test: it loads, then calls the JS plugins. */
    class Page(val activity: WebActivity) {
        val webView: WebView = find(activity.window.decorView)!!
        private var calls = 0

        init {
            shadowOf(webView).webViewClient.onPageFinished(webView, webView.url ?: "")
        }

        /** Calls a plugin as the page's jsBridge does and gives "resolve: <result>" or "reject: <result>". */
        fun call(plugin: String, args: Any?): String = answer(send(plugin, args))

        /** Calls a plugin and gives the callback id that its answer will carry. */
        fun send(plugin: String, args: Any?): String {
            val cb = "cb${++calls}"
            val q = JSONObject().put("name", plugin).put("args", args).put("cb", cb).toString()
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "jsbridge://jsPlugin?q=" + URLEncoder.encode(q, "UTF-8"))
            return cb
        }

        fun answer(cb: String): String {
            val answer = Regex("window\\.js(Resolve|Reject)\\(\"$cb\", (.*)\\);$")
            var found: MatchResult? = null
            waitFor { answer.find(shadowOf(webView).lastEvaluatedJavascript ?: "").also { found = it } != null }
            return found?.let { it.groupValues[1].lowercase() + ": " + it.groupValues[2].removeSurrounding("\"") } ?: "no answer"
        }

        /** The activity that the job started for a result (a picker, the camera). */
        fun startedForResult(): ShadowActivity.IntentForResult {
            waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
            return shadowOf(activity).nextStartedActivityForResult
        }

        private fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    }

    /** Turns the main looper, its clock going with real time, until the condition holds (at most a minute). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
    }

    /** Taps the text on the dialog that is showing, as the user does. */
    fun tap(text: String) {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && findText(ShadowDialog.getLatestDialog().window!!.decorView, text) != null }
        findText(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()
    }

    private fun findText(view: View, text: String): View? = view.takeIf { (it as? TextView)?.text?.toString() == text }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findText(group.getChildAt(it), text) } }

    fun page(): Page {
        start()
        val activity = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("url", "https://app.example/#/pages/home/index")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return Page(activity)
    }
}
