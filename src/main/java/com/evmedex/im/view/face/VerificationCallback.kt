package com.evmedex.im.view.face

import android.graphics.Bitmap

/**
 * 隐藏式人脸验证的结果回调
 */
interface VerificationCallback {
    fun onSuccess(similarity: Float, livenessScore: Float, faceBitmap: Bitmap)

    fun onFailed(similarity: Float, livenessScore: Float, faceBitmap: Bitmap)

    /** 需要重新验证（超时、多次未检测到人脸） */
    fun onRetry(msg: String)

    fun onError(errorMsg: String)

    /** 动作活体剩余时间比例 */
    fun onProgress(progress: Float)

    fun onTip(tipCode: Int, message: String)
}
