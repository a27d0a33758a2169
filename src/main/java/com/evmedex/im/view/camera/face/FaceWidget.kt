/*
 * Builds a full-screen back-camera preview with a close button, and turns clicks and analyzed
 * frames into FaceContract view events. Both clicks and analyzed frames reach the processor as
 * flows through dispatchEventToProcessor, and effects return through renderViewEffectSelf.
 */
package com.evmedex.im.view.camera.face

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope

import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.clickEvents
import com.fenlenor.android.mvi.event.toFlow
import com.fenlenor.coroutines.safeOffer
import com.fenlenor.extensions.dp2px
import com.evmedex.im.R
import com.evmedex.im.view.camera.BaseCameraWidget
import com.evmedex.im.widget.cameraPreview

import kotlinx.coroutines.channels.awaitClose

import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko._LinearLayout

class FaceWidget(lifecycleScope: LifecycleCoroutineScope) : BaseCameraWidget<FaceContract.ViewEvent>(lifecycleScope) {

    /**
     * Only StartFocusAndMetering is handled; any other effect is ignored, and nothing happens
     * while camera is still null.
     */
    fun renderViewEffectSelf(effect: Effect) {
        when (effect) {
            is FaceContract.ViewEffect.StartFocusAndMetering -> {
                camera?.cameraControl?.startFocusAndMetering(effect.action)

            }
        }
    }

    fun createContent(layout: _LinearLayout, activity: AppCompatActivity): _LinearLayout {
        layout.run {


            relativeLayout {
                cameraPreview {
                    cameraPreview = this
                    initCamera(activity, "BACK")
                    installTouchGestures()
                }.lparams(matchParent, matchParent)
                imageView {
                    setImageResource(R.mipmap.ic_close)
                    // Each click maps to FinishEvent(false), which is dispatched to the processor
                    // as a flow.
                    clickEvents { FaceContract.ViewEvent.FinishEvent(false) }.also {
                        it.dispatchEventToProcessor()
                    }
                    // The 10dp padding on every side of the 45dp box leaves a 25dp area for the
                    // icon.
                    10.dp2px().also {
                        setPadding(it, it, it, it)
                    }
                }.lparams(45.dp2px(), 45.dp2px())
            }.lparams {
                width = matchParent
                height = matchParent
            }

        }
        return layout
    }

    /**
     * Converts the NV21 frame to a bitmap and passes it to the onAnalyzer callback when one is
     * set; when that callback invokes the supplied lambda, FinishEvent with its default argument
     * is posted.
     */
    override suspend fun onAnalyzer(imageWidth: Int, imageHeight: Int, nv21Bytes: ByteArray) {
        nv21ToBitmap(imageWidth, imageHeight, nv21Bytes) { bitmap ->
            onAnalyzer?.invoke(bitmap) {
                postEvent(FaceContract.ViewEvent.FinishEvent())
            }
        }
    }
   private fun postEvent(event: FaceContract.ViewEvent){
        toFlow<FaceContract.ViewEvent> {
                safeOffer(event)
                // awaitClose keeps the producer suspended after the one offer until the flow's
                // channel is closed.
                awaitClose { }
            }.dispatchEventToProcessor()
    }

}
