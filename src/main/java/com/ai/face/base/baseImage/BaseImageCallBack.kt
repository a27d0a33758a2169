package com.ai.face.base.baseImage

import android.graphics.Bitmap

/**
 * 人脸录入回调：质量提示码，以及合格人脸（112x112）的结果
 */
interface BaseImageCallBack {
    fun onCompleted(bitmap: Bitmap, silentLiveValue: Float) {}

    fun onCompleted(bitmap: Bitmap, silentLiveValue: Float, faceBrightness: Float)

    fun onProcessTips(actionCode: Int)
}
