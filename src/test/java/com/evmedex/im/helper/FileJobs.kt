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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the file jobs find when the page calls them: the store, a business session on the stand-in
 * server (as the page's updateToken leaves it), the permissions granted and an activity on top.
 */
object FileJobs {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun start(): FragmentActivity {
        ContextHolder.set(app)
        MMKV.initialize(app)
        LifecycleManager.init(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
        )
        val login = runBlocking {
            AppRepository.loginByPassword(
                """{"loginType":"PHONE_LOGIN","loginKey":"13900000001","password":"abc123"}""".toRequestBody("application/json".toMediaType())
            )
        }
        SP.putValue("businessToken", login?.data?.accessToken!!)
        return Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /**
     * Runs a job on the main thread as a screen's coroutine does, turning the main looper until it ends.
     */
    fun <T> run(block: suspend CoroutineScope.() -> T): T {
        val job = CoroutineScope(Dispatchers.Main).async(block = block)
        val end = System.currentTimeMillis() + 60_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { job.await() }
    }
}
