/*
 * Checks each detected face for size, open eyes and head pose, and reports the outcome as numeric
 * tips through the shared BaseImageDispose until a steady pose has lasted long enough to deliver
 * the cropped image. onFaceFound only reports missing input, and onFaceCropped runs the checks in
 * a fixed order, stopping at the first failure. Timing fields such as lastTipTime, holdStartTime
 * and pauseUntil live on the disposer, so they persist across frames. The limits for eyes and
 * angles are chosen by disposer.poseLevel.
 */
package com.ai.face.base.baseImage

import app.image.BitmapBrightness
import face.detection.FaceCallback
import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face

/**
 * frameBitmap is the full camera frame, and its width caps the largest accepted face box.
 */
class FaceQualityCallback(val disposer: BaseImageDispose, val frameBitmap: Bitmap) : FaceCallback {
    override fun onFaceFound(
        face: Face?,
        bitmap: Bitmap?
    ) {
        // When both are present there is nothing to report here. Otherwise tip -7 is sent and the
        // detecting flag is cleared.
        if (face != null && bitmap != null) return
        disposer.callback?.onProcessTips(-7)
        disposer.isDetecting = false
    }

    override fun onFaceCropped(
        face: Face?,
        cropped: Bitmap?
    ) {
        if (face == null || cropped == null) {
            disposer.callback?.onProcessTips(-7)
            disposer.isDetecting = false
            return
        }
        // 100 * 1.66 is the Double 166.0, so a box 165 pixels wide is rejected and one 166 wide
        // passes. Size tips go out at most once per 500 ms through lastTipTime.
        if (face.boundingBox.width() < 100 * 1.66) {
            if (System.currentTimeMillis() - disposer.lastTipTime > 500) {
                disposer.callback.onProcessTips(-9)
                disposer.lastTipTime = System.currentTimeMillis()
            }
            disposer.isDetecting = false
            return
        }
        // This uses integer arithmetic, so for a 720-pixel frame the limit is 576, and a 577-pixel
        // box gets tip -8.
        if (face.boundingBox.width() > frameBitmap.width * 4 / 5) {
            if (System.currentTimeMillis() - disposer.lastTipTime > 500) {
                disposer.callback.onProcessTips(-8)
                disposer.lastTipTime = System.currentTimeMillis()
            }
            disposer.isDetecting = false
            return
        }

        // Tip -10 shares lastTipTime with the size tips but waits only 300 ms between sends.
        if (System.currentTimeMillis() - disposer.lastTipTime > 300) {
            disposer.callback.onProcessTips(-10)
            disposer.lastTipTime = System.currentTimeMillis()
        }
        if (disposer.firstDetectTime == 0L) disposer.firstDetectTime = System.currentTimeMillis()
        // 亮度检测
        val brightness = BitmapBrightness.calculateBrightness(cropped, cropped.width, cropped.height)

        disposer.brightness = brightness
        // 姿态检测
        val minYaw: Float
        val maxYaw: Float
        val minPitch: Float
        val maxPitch: Float
        val minRoll: Float
        val maxRoll: Float
        val minEye: Float

        // Level 1 is stricter than level 0, and -1 is the loosest. Any other value gets the
        // tightest limits. For example, a yaw of 16 fails at level 0 (tip 31) but passes at level
        // -1.
        when (disposer.poseLevel) {
            1 -> {
                minYaw = -9f
                maxYaw = 9f
                minPitch = -9f
                maxPitch = 9f
                minRoll = -20f
                maxRoll = 20f
                minEye = 0.14f
            }

            0 -> {
                minYaw = -15f
                maxYaw = 15f
                minPitch = -19f
                maxPitch = 19f
                minRoll = -23f
                maxRoll = 23f
                minEye = 0.11f
            }

            -1 -> {
                minYaw = -30f
                maxYaw = 30f
                minPitch = -30f
                maxPitch = 30f
                minRoll = -33f
                maxRoll = 33f
                minEye = 0.07f
            }

            else -> {
                minYaw = -7f
                maxYaw = 7f
                minPitch = -7f
                maxPitch = 7f
                minRoll = -17f
                maxRoll = 17f
                minEye = 0.17f
            }
        }
        // A missing probability becomes 0, which is below every minEye, so a face with no eye data
        // always fails here.
        val leftEye = face.leftEyeOpenProbability ?: 0f
        val rightEye = face.rightEyeOpenProbability ?: 0f

        // Each failure resets holdStartTime so the hold restarts with the next good frame. It also
        // sets pauseUntil 600 ms ahead for eyes, or 500 ms ahead for angles.
        if (leftEye < minEye || rightEye < minEye) {
            disposer.callback.onProcessTips(36)
            disposer.holdStartTime = 0L
            disposer.pauseUntil = System.currentTimeMillis() + 600
            disposer.isDetecting = false
            return // 检测到闭上了一只眼
        }
        // 左右转头（Y 轴）
        if (face.headEulerAngleY < minYaw) {
            disposer.callback.onProcessTips(32)
            disposer.holdStartTime = 0L
            disposer.pauseUntil = System.currentTimeMillis() + 500
            disposer.isDetecting = false
            return
        } else if (face.headEulerAngleY > maxYaw) {
            disposer.callback.onProcessTips(31)
            disposer.holdStartTime = 0L
            disposer.pauseUntil = System.currentTimeMillis() + 500
            disposer.isDetecting = false
            return
        }

        // 歪头（Z 轴）
        if (face.headEulerAngleZ < minRoll) {
            // A roll beyond either limit sends the same tip 35.
            disposer.callback.onProcessTips(35)
            disposer.holdStartTime = 0L
            disposer.pauseUntil = System.currentTimeMillis() + 500
            disposer.isDetecting = false
            return
        } else if (face.headEulerAngleZ > maxRoll) {
            disposer.callback.onProcessTips(35)
            disposer.holdStartTime = 0L
            disposer.pauseUntil = System.currentTimeMillis() + 500
            disposer.isDetecting = false
            return
        }

        // 抬头低头（X 轴）
        if (face.headEulerAngleX < minPitch) {
            disposer.callback.onProcessTips(34)
            disposer.holdStartTime = 0L
            disposer.pauseUntil = System.currentTimeMillis() + 500
            disposer.isDetecting = false
            return
        } else if (face.headEulerAngleX > maxPitch) {
            disposer.callback.onProcessTips(33)
            disposer.holdStartTime = 0L
            disposer.pauseUntil = System.currentTimeMillis() + 500
            disposer.isDetecting = false
            return
        }
        // Tip 30 is sent on every passing frame, with no throttle.
        disposer.callback.onProcessTips(30)

        if (disposer.holdStartTime == 0L) disposer.holdStartTime = System.currentTimeMillis()

        // The first passing frame sets holdStartTime. Starting at t=0, a pass at t=1002 completes
        // and one at t=1001 does not. Completion sets completed and calls both onCompleted
        // overloads with the same crop.
        if (System.currentTimeMillis() - disposer.holdStartTime > 1001) {
            disposer.holdStartTime = 0L
            if (disposer.callback != null) {
                disposer.completed = true
                disposer.callback.onCompleted(cropped, disposer.faceInfo)
                disposer.callback.onCompleted(cropped, disposer.faceInfo, disposer.brightness)
            }
            disposer.isDetecting = false

        } else {
            disposer.isDetecting = false
        }
    }

    override fun onError(error: String?) {}
}
