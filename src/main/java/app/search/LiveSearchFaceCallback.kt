package app.search

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face
import face.detection.FaceCallback

class LiveSearchFaceCallback(
    val owner: LiveSearchProcess,
    val minLen: Int,
    val irBitmap: Bitmap?,
    val wholeBitmap: Bitmap
) : FaceCallback {
    /**
     * With no face, the timer is reset and isRunning is cleared so the next frame is accepted. A
     * found face only turns off canProcess.
     */
    override fun onFaceFound(faceResult: Face?, currentFrame: Bitmap?) {
        // 人脸检测结果
        if (faceResult == null) {
            //  重置开始时间
            owner.startTime = 0

            //  回调提示
            owner.processBuilder.callBack.onProcessTips(8)
            //  清除运行标识
            owner.isRunning = false
        } else {
            //  检测到人脸，关闭匹配判断
            owner.canProcess = false
        }
    }

    override fun onError(errorMsg: String) {
    }

    /**
     * Faces narrower than a fifth of the frame's short side give tip -9. Otherwise, at most once per
     * searchIntervalTime, the search check runs and the face is searched in the library.
     */
    override fun onFaceCropped(faceResult: Face?, croppedBitmap: Bitmap?) {
        if (faceResult == null || croppedBitmap == null) {
            owner.isRunning = false
            return
        }
        val builder = owner.processBuilder
        if (faceResult.boundingBox.width() < minLen / 5) {
            builder.callBack.onProcessTips(-9)
        } else if (System.currentTimeMillis() - owner.lastMatchTime >= builder.searchIntervalTime) {
            owner.lastMatchTime = System.currentTimeMillis()
            FaceSearchManager.initialize(owner.appContext).performSearch(builder.context, builder)
            builder.callBack.onFaceMatched(owner.search(croppedBitmap), wholeBitmap)
        }
        owner.isRunning = false
    }
}
