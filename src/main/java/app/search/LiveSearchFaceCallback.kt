package app.search

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face
import face.detection.FaceCallback

class SearchEngineListener(
    val owner: LiveSearchProcess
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

    override fun onFaceCropped(faceResult: Face?, croppedBitmap: Bitmap?) {
        //  nothing
    }
}
