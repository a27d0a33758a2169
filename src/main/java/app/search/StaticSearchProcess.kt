package app.search

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import androidx.core.graphics.scale
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.utils.FaceSearchResult
import com.google.mlkit.vision.face.Face
import face.detection.FaceCallback
import java.util.Collections

/**
 * 多人脸搜索类：一帧中的每张人脸分别在人脸库中搜索
 */
class StaticSearchProcess(
    val processBuilder: SearchProcessBuilder
) : FaceSearchProcess(processBuilder) {

    override fun onBitmapFrame(currentWholeBitmap: Bitmap, desRgbBitmap: Bitmap?) {
        if (isRunning || !faceLibReady) return
        isRunning = true
        thresholdFilter.detectFaces(true, currentWholeBitmap, object : FaceCallback {
            override fun onFaceFound(face: Face?, bitmap: Bitmap?) {}

            override fun onFacesFound(faces: List<Face>?, bitmap: Bitmap?) {
                if (faces == null || bitmap == null) {
                    processBuilder.callBack.onProcessTips(8)
                    isRunning = false
                    return
                }
                FaceSearchManager.initialize(appContext).performSearch(processBuilder.context, processBuilder)
                val results = ArrayList<FaceSearchResult>()
                for (face in faces) {
                    val box = Rect(face.boundingBox)
                    if (!box.intersect(0, 0, bitmap.width, bitmap.height)) continue
                    val crop = Bitmap.createBitmap(bitmap, box.left, box.top, box.width(), box.height())
                    search(crop.scale(112, 112)).firstOrNull()?.let { results.add(it) }
                }
                Collections.sort(results, FaceScoreComparator())
                processBuilder.callBack.onFaceMatched(results, bitmap)
                isRunning = false
            }

            override fun onFaceCropped(face: Face?, bitmap: Bitmap?) {}

            override fun onError(message: String?) {
                isRunning = false
            }
        })
    }

    override fun onImageFrame(currentYuvFrame: ImageProxy, rotation: Int) {
        if (isRunning || !faceLibReady) return
        onBitmapFrame(DataConvertUtils.imageProxy2Bitmap(currentYuvFrame, rotation, processBuilder.isImageFlipped), null)
    }

    override fun stop() {
        isRunning = true
        thresholdFilter.release()
    }
}
