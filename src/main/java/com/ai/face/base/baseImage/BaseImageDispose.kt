package com.ai.face.base.baseImage

import android.content.Context
import android.graphics.Bitmap
import face.detection.FaceDetectorHelper

/**
 * 人脸录入：逐帧检测人脸，由 FaceQualityCallback 检查大小、睁眼与姿态，合格并保持不动后回调结果。
 *
 * @param poseLevel 姿态要求等级（1、0、-1，其他值为最严格）
 */
class BaseImageDispose(val context: Context, var poseLevel: Int, var callback: BaseImageCallBack) {
    @Volatile
    var isDetecting = false
    var lastTipTime = 0L
    var firstDetectTime = 0L
    var holdStartTime = 0L
    var pauseUntil = 0L
    var brightness = 0f
    var faceInfo = 0f
    @Volatile
    var completed = false
    private var released = false

    /**
     * 处理一帧；检测中、已完成、已释放或暂停期间的帧被丢弃
     */
    fun dispose(bitmap: Bitmap) {
        if (released || completed || isDetecting || System.currentTimeMillis() < pauseUntil) return
        isDetecting = true
        FaceDetectorHelper.getInstance(1, 0.1f).detectFaces(false, bitmap, FaceQualityCallback(this, bitmap))
    }

    /**
     * 重新开始录入
     */
    fun retry() {
        completed = false
        isDetecting = false
        firstDetectTime = 0L
        holdStartTime = 0L
        pauseUntil = 0L
    }

    fun release() {
        released = true
    }
}
