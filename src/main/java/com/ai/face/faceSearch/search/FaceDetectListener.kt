/*
 * Turns one image's face-detection results into a single callback. A cropped face goes to the
 * engine's feature extraction, and the faceID is passed through unchanged. A missing face, an
 * empty feature string or a detector error all end in onFailed.
 */
package com.ai.face.faceSearch.search

import android.graphics.Bitmap
import android.text.TextUtils
import com.google.mlkit.vision.face.Face
import face.detection.FaceCallback

class FaceDetectListener(private val callback: Image2FaceFeature.Callback, private val feature: Image2FaceFeature, private val faceID: String) : FaceCallback {

    override fun onFaceFound(face: Face?, bitmap: Bitmap?) {
        // Finding a face is not a result yet, because this class reports success only from
        // onFaceCropped.
        if (face != null && bitmap != null) {
            return
        }
        callback.onFailed("No face detected or face too small")
    }

    override fun onFaceCropped(face: Face?, bitmap: Bitmap?) {
        if (face == null || bitmap == null) {
            callback.onFailed("No face detected or face too small")
            return
        }
        val existingTask = feature.mobileFaceNet.croppedBitmap2Feature(
            bitmap
        )
        if (TextUtils.isEmpty(existingTask)) {
            callback.onFailed("Feature extraction failed")
        } else {
            callback.onSuccess(bitmap, faceID, existingTask!!)
        }
    }

    override fun onError(e: String) {
        callback.onFailed(e)
    }
}
