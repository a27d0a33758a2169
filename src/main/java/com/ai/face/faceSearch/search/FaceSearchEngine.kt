/*
 * Holds the single face search engine that applications configure and feed camera frames to.
 * initSearchParams stores the builder and checks its context, threshold and interval. It then
 * starts SearchProcessInitializer on a background coroutine. Each run method reads
 * faceSearchProcess: when it is null, a toast asks for initSearchParams; otherwise the frame goes
 * to onImageFrame or onBitmapFrame. stopSearchProcess stops the process and clears both the
 * process and the builder.
 */
package com.ai.face.faceSearch.search

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageProxy
import app.search.FaceSearchProcess
import com.ai.face.lib.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * [FaceSearchEngine] is a singleton.
 */
class FaceSearchEngine private constructor() {

    companion object {
        @Volatile
        private var instance: FaceSearchEngine? = null

        @JvmStatic
        fun getInstance(): FaceSearchEngine {
            // Double-checked locking on the class object; the volatile field makes a built
            // instance visible to other threads.
            return instance ?: synchronized(FaceSearchEngine::class.java) {
                instance ?: FaceSearchEngine().also { instance = it }
            }
        }

    }

    /**
     * Every run method checks this for null before passing frames on; stopSearchProcess sets it
     * back to null.
     */
    internal var faceSearchProcess: FaceSearchProcess? = null


    @JvmField
    var searchProcessBuilder: SearchProcessBuilder? = null


   // Initialize the search
    @Throws(Exception::class)
    fun initSearchParams(searchProcessBuilder: SearchProcessBuilder) {
        // Stored before the checks, so it stays set even when the null-context exception is
        // thrown.
        this.searchProcessBuilder = searchProcessBuilder
        if (searchProcessBuilder.context == null) {
            throw Exception("Context is null")
        }
        // A wrong context type only warns with a toast and a log; initialization still continues.
        if (searchProcessBuilder.context !is Activity && searchProcessBuilder.context !is Application) {
            Toast.makeText(
                searchProcessBuilder.context,
                R.string.context_type_error,
                Toast.LENGTH_SHORT
            ).show()
            Log.e("FaceAISDK", "Context Type should be Activity Context")
        }

        // A value outside 0.85..0.95 only shows a toast; for example, a threshold of 0.8 is kept
        // as given.
        if (searchProcessBuilder.threshold !in 0.85f..0.95f) {
            Toast.makeText(
                searchProcessBuilder.context,
                R.string.search_threshold_scope_tips,
                Toast.LENGTH_SHORT
            ).show()
        }

        // The same warning-only check applies to intervals outside 0..9000 ms.
        if (searchProcessBuilder.searchIntervalTime !in 0..9000L) {
            Toast.makeText(
                searchProcessBuilder.context,
                R.string.search_interval_time_scope_tips,
                Toast.LENGTH_SHORT
            ).show()
        }

        // Runs on Dispatchers.Default, so this method returns before initialization finishes. A
        // failure inside the coroutine does not reach the caller.
        CoroutineScope(Dispatchers.Default).launch {
            //Initialize faceSearchProcess for engine running
            SearchProcessInitializer(this@FaceSearchEngine, searchProcessBuilder).initialize()
        }
    }



    /**
     * trigger search on a camera frame
     */
    @Deprecated("use runSearchWithImageProxy")
    fun runSearch(imageProxy: ImageProxy, margin: Int) {
        // The field is read once into a local, so a concurrent stopSearchProcess cannot null it
        // between the check and the call.
        val process = faceSearchProcess
        if (process == null) {
            // Toasts are launched in MainScope so they show on the main thread; with no builder or
            // context, nothing is shown.
            MainScope().launch {
                searchProcessBuilder?.context?.let {
                    Toast.makeText(it, "Call initSearchParams first", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        process.onImageFrame(imageProxy, margin)

    }

    /**
     * Run search on a [Bitmap] frame, e.g. from third-party camera frame data.
     */
    fun runSearchWithBitmap(rgbBitmap: Bitmap) {
        val process = faceSearchProcess
        if (process == null) {
            MainScope().launch {
                searchProcessBuilder?.context?.let {
                    Toast.makeText(it, "Call initSearchParams first", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        // With no IR frame, null goes in the IR slot.
        process.onBitmapFrame(rgbBitmap,null)
    }

    /**
     * Run search on an IR [Bitmap] and an RGB [Bitmap] frame,
     * e.g. from third-party camera frame data.
     */
    fun runSearchWithIR(irBitmap: Bitmap,rgbBitmap: Bitmap){
        val process = faceSearchProcess
        if (process == null) {
            MainScope().launch {
                searchProcessBuilder?.context?.let {
                    Toast.makeText(it, "Call initSearchParams first", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        // onBitmapFrame takes RGB first and IR second, the reverse of this method's parameters.
        process.onBitmapFrame(rgbBitmap,irBitmap)

    }

    /**
     * 传入[ImageProxy]，启动人脸搜索。
     */
    fun runSearchWithImageProxy(imageProxy: ImageProxy, margin: Int){
        // Delegates to the deprecated runSearch, which does the null check and forwarding.
        runSearch(imageProxy,margin)
    }


    /**
     * release face FaceSearchProcess
     * stop the engine search
     */
    fun stopSearchProcess() {

        // Stops the process before clearing it. Once the builder is cleared, run calls show no
        // toast because its context is gone.
        faceSearchProcess?.stop()

        faceSearchProcess=null

        searchProcessBuilder=null
    }

}
