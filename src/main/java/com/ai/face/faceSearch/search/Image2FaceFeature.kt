/*
 * Turns a bitmap into a face feature string, and removes stored face images along with their
 * database rows. A process-wide singleton holds the application context and looks up the DAO and
 * the engine again on each access. A 112x112 bitmap goes straight to the engine. Any other bitmap
 * goes through the detector, whose FaceDetectListener reads mobileFaceNet to extract the feature,
 * and both paths answer through Callback. Files are deleted at once, but database deletes run
 * later on the IO dispatcher, so a true result does not mean the rows are gone.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import com.ai.face.core.engine.FaceAISDKEngine
import database.FaceDao
import database.FaceDatabase
import face.detection.FaceDetectorHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class Image2FaceFeature private constructor(context: Context) {
    /**
     * The singleton keeps the application context so that it never holds on to an Activity.
     */
    private val appContext: Context = context.applicationContext

    private val faceDao: FaceDao
        get() = FaceDatabase.getInstance(appContext).faceDao()

    /**
     * This is internal so that FaceDetectListener can reach the engine with the cropped face.
     */
    internal val mobileFaceNet: FaceAISDKEngine
        get() = FaceAISDKEngine.getInstance(appContext)

    interface Callback {
        fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String)
        fun onFailed(msg: String)
    }
    companion object {
        @Volatile
        private var instance: Image2FaceFeature? = null
        @JvmStatic
        fun getInstance(context: Context): Image2FaceFeature {
            // The first check skips locking once an instance exists, and the second stops two
            // threads from each building one. Only the first caller's context is ever kept.
            return instance ?: synchronized(this) {
                instance ?: Image2FaceFeature(context).also { instance = it }
            }
        }
    }
    fun getFaceFeatureByBitmap(originBitmap: Bitmap, faceID: String, callBack: Callback){
        // A 112x112 bitmap is taken as an already cropped face and goes straight to feature extraction
        if (originBitmap.width == 112 && originBitmap.height == 112) {
            val existingTask = FaceAISDKEngine.getInstance(appContext).croppedBitmap2Feature(
                originBitmap
            )

            if (TextUtils.isEmpty(existingTask)) {
                Log.e("Image2FaceFeature", "Feature extraction failed (null)")
                callBack.onFailed("Feature extraction failed")
            } else {
                callBack.onSuccess(originBitmap, faceID, existingTask!!)
            }
            return
        }

        val faceDetectorHelper = FaceDetectorHelper.getInstance(1, 0.1f)
        // The result comes back through the listener's callbacks rather than as a return value.
        faceDetectorHelper.detectFaces(false, originBitmap, FaceDetectListener(callBack, this, faceID))
    }
    fun deleteFaceImage(path: String): Boolean {
        val file = File(path)
        if(file.exists()){
            // The database row is matched by the file's name alone, not its full path.
            if(file.delete()){
                val name = file.name
                // This coroutine is not awaited, so true is returned before the row is deleted.
                CoroutineScope(Dispatchers.IO).launch {
                    faceDao.deleteByName(name)
                }
                return true
            }
        }
        return false
    }

    fun clearFaceImages(path: String): Boolean {
        // The database is cleared even when the path does not exist and false is returned.
        CoroutineScope(Dispatchers.IO).launch {
            faceDao.deleteAll()
        }
        val file = File(path)
        if(file.exists()){
            deleteRecursively(file)
            return true
        }
        return false
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Failed
     * deletes are ignored.
     */
    private fun deleteRecursively(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            val files = fileOrDirectory.listFiles()
            if (files != null) {
                for (file in files) {
                    deleteRecursively(file)
                }
            }
        }
        if(fileOrDirectory.exists()){
            fileOrDirectory.delete()
        }
    }
}
