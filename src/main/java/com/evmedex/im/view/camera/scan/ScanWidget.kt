/*
 * Turns each analyzed camera frame into a scan event that carries the part of the image lying
 * under the on-screen finder. onAnalyzer checks whether the frame is rotated against the screen,
 * getImageFinderRect maps the finder onto the image, and postEvent dispatches the result through a
 * one-shot flow. Subclasses supply the finder through getFinderRct.
 */
package com.evmedex.im.view.camera.scan

import android.graphics.Rect
import android.graphics.RectF

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.lifecycle.LifecycleCoroutineScope

import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.toFlow
import com.fenlenor.coroutines.safeOffer
import com.fenlenor.util.PhoneUtil
import com.evmedex.im.view.camera.BaseCameraWidget
import com.evmedex.im.view.camera.CameraContract

import kotlinx.coroutines.channels.awaitClose

open class ScanWidget(lifecycleScope: LifecycleCoroutineScope) :
    BaseCameraWidget<ScanContract.ViewEvent>(lifecycleScope) {

    /**
     * getImageFinderRect returns this same instance on every call, so each frame's call overwrites
     * the values from the previous frame.
     */
    private val finderRect = Rect()
    protected val screenWidth by lazy { PhoneUtil.screenWidth() }
    protected val screenHeight by lazy { PhoneUtil.screenHeight() }

    override fun getCameraSelector(type: String?): CameraSelector? {
        // The type argument is ignored: only the back camera is ever chosen, and null is returned
        // when the device has none.
        return if (hasBackCamera()) {
            CameraSelector.DEFAULT_BACK_CAMERA
        } else {
            null
        }
    }

    protected fun initCamera(activity: AppCompatActivity) {
        initCamera(activity, "BACK")
    }


    override suspend fun onAnalyzer(imageWidth: Int, imageHeight: Int, nv21Bytes: ByteArray) {
        // The image is rotated relative to the screen when their orientations differ
        val isRotation = (screenHeight > screenWidth) xor (imageHeight > imageWidth)
        // Example: on a 1080x2340 portrait screen, a 640x480 frame gives isRotation true, so w =
        // 480 and h = 640.
        val w = if (isRotation) imageHeight else imageWidth
        val h = if (isRotation) imageWidth else imageHeight
        val imageFinderRect = getImageFinderRect(w, h, isRotation)
        postEvent(
            ScanContract.ViewEvent.AnalyzerEvent(
                CameraImage(
                    nv21Bytes,
                    imageWidth,
                    imageHeight,
                    imageFinderRect
                )
            )
        )
    }

    private fun getImageFinderRect(
        imageWidth: Int,
        imageHeight: Int,
        isRotation: Boolean = false
    ): Rect {
        val finderRct = getFinderRct()
        if (finderRct != null) {
            // These are the finder's margins as fractions of the screen, which assumes the finder
            // is centered. A 720-wide finder on a 1080-wide screen gives lp ≈ 0.167, so with w =
            // 480 the left edge is 80 and the right edge is 80 + 480 * 720 / 1080 = 400.
            val lp = (screenWidth - finderRct.width()) / 2f / screenWidth
            val tp = (screenHeight - finderRct.height()) / 2f / screenHeight
            finderRect.left = (lp * imageWidth).toInt()
            finderRect.top = (tp * imageHeight).toInt()
            finderRect.right =
                (finderRect.left + (imageWidth * (finderRct.width() / screenWidth))).toInt()
            finderRect.bottom =
                (finderRect.top + (imageHeight * (finderRct.height() / screenHeight))).toInt()
        } else {
            // With no finder, the region is the whole frame.
            finderRect.left = 0
            finderRect.top = 0
            finderRect.right = imageWidth
            finderRect.bottom = imageHeight
        }
        if (isRotation) {
            // Transposes the rectangle so it matches the unswapped imageWidth and imageHeight that
            // are sent in CameraImage.
            var itemTemp: Int = finderRect.top
            finderRect.top = finderRect.left
            finderRect.left = itemTemp

            itemTemp = finderRect.right
            finderRect.right = finderRect.bottom
            finderRect.bottom = itemTemp
        }
        return finderRect
    }


    /**
     * Returning null here makes the whole frame the scan region.
     */
    protected open fun getFinderRct(): RectF? {
        return null
    }

    open fun renderViewEffectSelf(effect: Effect) {
        when (effect) {
            is ScanContract.ViewEffect.StartFocusAndMetering -> {
                // Does nothing when no camera is bound, and any other effect is ignored.
                camera?.cameraControl?.startFocusAndMetering(effect.action)
            }
        }
    }

    private fun postEvent(event: ScanContract.ViewEvent) {
        // Emits this single event and closes the flow, so its collector ends once it is delivered.
        toFlow<ScanContract.ViewEvent> {
            safeOffer(event)
            close()
            awaitClose { }
        }.dispatchEventToProcessor()
    }
}
