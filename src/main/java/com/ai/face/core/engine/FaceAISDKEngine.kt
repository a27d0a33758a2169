/*
 * Turns cropped face bitmaps into 192-float embeddings with a TensorFlow Lite interpreter and
 * scores how alike two embeddings are. One shared engine is built from the application context,
 * and its init loads the interpreter. Each embedding call scales the bitmap to 112x112 and
 * normalizes every RGB channel into a direct float buffer. It then runs the model under a lock on
 * the engine. Feature strings are FloatArrayCodec encodings of those embeddings and decode back to
 * arrays. release() closes the interpreter and clears the shared instance, so the next getInstance
 * builds a new engine.
 */
package com.ai.face.core.engine

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.core.graphics.scale
import com.ai.face.base.baseImage.FileStorage
import app.db.FloatArrayCodec
import app.model.EncryptedModelLoader
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.math.roundToInt
import org.tensorflow.lite.Interpreter

class FaceAISDKEngine(context: Context) {
    /**
     * Set only by init when model loading succeeds; release() checks isInitialized before closing
     * it.
     */
    lateinit var interpreter: Interpreter

    companion object {
        @Volatile
        @JvmField
        var instance: FaceAISDKEngine? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the engine exists. Only
         * the first caller's context is used, reduced to its application context so no Activity is
         * held.
         */
        @JvmStatic
        fun getInstance(context: Context): FaceAISDKEngine {
            return instance ?: synchronized(this) {
                instance
                    ?: FaceAISDKEngine(context.applicationContext).also { instance = it }
            }
        }

    }

    init {
        val options: Interpreter.Options = Interpreter.Options()
        options.setNumThreads(4)
        try {
            // If loading throws, the interpreter stays unset: any later inference throws when it
            // reads it, and release() has nothing to close.
            interpreter = EncryptedModelLoader(context).loadInterpreter()

        } catch (e: Exception) {
            Log.e("FaceAIEngine", "FaceAISDKEngine Init Failed: $e")
        }
    }

    /**
     * inference and get feature by cropped face Bitmap
     */
    fun croppedBitmap2Embedding(bitmap: Bitmap): FloatArray {
        val model = interpreter
        // Scaling yields exactly 112*112 pixels, which the IntArray and the fixed loop bounds
        // below rely on.
        val input = if (bitmap.width != 112 || bitmap.height != 112) {
            // 模型需要的输入图片尺寸 112x112
            bitmap.scale(112, 112)
        } else {
            bitmap
        }

        //图片像素点进行缩放// 归一化 从0-255 映射到-1,1 区间
        val inputBuffer = ByteBuffer.allocateDirect(112 * 112 * 3 * 4)
        // The interpreter reads floats from a direct buffer in native byte order.
        inputBuffer.order(ByteOrder.nativeOrder())

        val intValues = IntArray(112 * 112)
        input.getPixels(intValues, 0, input.width, 0, 0, input.width, input.height)

        var pixel = 0
        val imageMean = 127.5f
        val imageStd = 128.0f
        for (i in 0 until 112) {
            for (j in 0 until 112) {
                val pixelValue = intValues[pixel++]
                // Example: a channel value of 255 gives (255 - 127.5) / 128 ≈ 0.996 and 0 gives ≈
                // -0.996, so values stay just inside -1 and 1.
                val r: Float = (((pixelValue shr 16 and 0xFF) - imageMean) / imageStd)
                val g: Float = (((pixelValue shr 8 and 0xFF) - imageMean) / imageStd)
                val b: Float = (((pixelValue and 0xFF) - imageMean) / imageStd)
                inputBuffer.putFloat(r)
                inputBuffer.putFloat(g)
                inputBuffer.putFloat(b)
            }
        }  //内存布局结构为 R-0, G-0, B-0,R-1, G-1, B-1...输入结构为 三维数组：图片高度 * 图片宽度 * RGB三通

        // One batch row of 192 floats, zero-filled until the model writes it.
        val outputArray = Array(1) { FloatArray(192) }
        // Locks on the engine so concurrent callers never run the shared interpreter at the same
        // time. If run throws, the error is only logged and the caller gets the 192 zeros.
        synchronized(this) {
            try {
                model.run(inputBuffer, outputArray)
            } catch (e: Exception) {
                Log.e("FaceAIEngine", "TFLite run failed: $e")
            }
        }
        return outputArray[0]
    }

    /**
     * inference and get feature by cropped face Bitmap
     */
    fun croppedBitmap2Feature(croppedBitmap: Bitmap): String {
        val outputArray = croppedBitmap2Embedding(croppedBitmap)
        return FloatArrayCodec.encodeFloats(outputArray)
    }

    /**
     * return similarity of two cropped face Bitmaps
     */
    @Throws(InterruptedException::class)
    fun evaluateFaceSimiByBitmap(croppedBitmap1: Bitmap, croppedBitmap2: Bitmap): Float {
        val feature1 = croppedBitmap2Embedding(croppedBitmap1)
        val feature2 = croppedBitmap2Embedding(croppedBitmap2)

        Thread.sleep(1000)

        return evaluateSimilarityByArray(feature1, feature2)
    }

    // 计算欧氏距离, 欧氏距离越小 表示相似度越高
    fun evaluateSimilarityByArray(e1: FloatArray, e2: FloatArray): Float {
        // Only the common length is compared, so arrays of different sizes are not rejected.
        val arrSize = min(e1.size, e2.size)
        var distance = 0f
        for (i in 0..<arrSize) {
            val difference = e1[i] - e2[i]
            distance += difference * difference
        }

        // This is the squared distance, since no square root is taken: 4.0 or more scores 0, and
        // 0.01 or less scores 1.
        if (distance >= 4.0f) {
            return 0.0f
        } else if (distance <= 0.01f) {
            return 1.0f
        }
        // Map the squared distance to a score between 0 and 1, rounded to three decimals
        var score: Float = (400 - ((distance * 100).toInt() * 1)).coerceAtMost(400) * (0.0025f)
        score = (score * 1000).roundToInt() / 1000.0f

        return score
    }

    /**
     * encode a face feature array to a feature string
     */
    @Deprecated("for update sdk")
    fun faceArray2Feature(array: FloatArray): String {
        return FloatArrayCodec.encodeFloats(array)
    }

    /**
     * feature string --> FloatArray
     */
    fun faceFeature2Array(base64: String): FloatArray {
        return FloatArrayCodec.decodeFloats(base64)
    }


    /**
     * Release the interpreter and clear the instance
     */
    @Synchronized
    fun release(){
        // The check avoids UninitializedPropertyAccessException when loading failed in init.
        if (::interpreter.isInitialized) interpreter.close()
        // Clearing the singleton makes the next getInstance build a new engine and reload the
        // model. This engine must not be used after close.
        instance = null
        return
    }

    /**
     * save cropped face Bitmap to local folder
     */
    fun saveCroppedFaceImage(croppedBitmap: Bitmap, pathName: String, fileName: String) {
        // A null file makes file!! throw NullPointerException, which the IOException catch below
        // does not handle.
        val file = FileStorage(pathName).createTempFile(fileName)
        try {
            FileOutputStream(file!!).use { out ->
                val croppedBitmapScale =
                    if (croppedBitmap.width != 112 || croppedBitmap.height != 112) {
                        //模型输出要求112x112格式，保存前按照要求格式重新缩放
                        croppedBitmap.scale(112, 112)
                    } else {
                        croppedBitmap
                    }
                // Writes a JPEG at quality 100; use closes the stream even when compress throws.
                croppedBitmapScale!!.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    out
                )
                out.flush()
            }
        } catch (e: IOException) {
            Log.e("FaceAIEngine", "Save Error: $e")
        }
    }
}
