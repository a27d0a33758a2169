/*
 * Builds a camera screen and turns shutter gestures into view events. The screen has a full-area
 * preview, a close button, an elapsed-time label and a round shutter button. A tap switches to
 * still-image mode if needed and posts TakePictureStart. A long press switches to video mode and
 * posts StartVideo, and releasing it or finishing stops recording. The isVideo flag is shared
 * state: each gesture handler sets it before calling initCamera, and addUseCase reads it to choose
 * the capture use case. Effects that come back are routed through renderViewEffectSelf to take the
 * picture, start recording or run focus and metering.
 */
package com.evmedex.im.view.camera

import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.LifecycleCoroutineScope
import com.fenlenor.android.helper.withTopActivitySync
import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.toFlow
import com.fenlenor.coroutines.safeOffer
import com.fenlenor.extensions.dp2px
import com.fenlenor.extensions.setVisible
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.view.BaseMviActivity
import com.evmedex.im.widget.CircleButtonView
import com.evmedex.im.widget.cameraPreview
import com.evmedex.im.widget.circleButtonView
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class CameraWidget(
    lifecycleScope: LifecycleCoroutineScope
) : BaseCameraWidget<CameraContract.ViewEvent>(lifecycleScope) {

    /**
     * Read by addUseCase to pick video or image capture, so it must hold the wanted mode before
     * initCamera is called.
     */
    var isVideo: Boolean = false
    /**
     * Kept so that setTime can reach the label after layout; it stays null until createContent
     * runs, and until then setTime does nothing.
     */
    private var timeControlView: TextView? = null

    fun renderViewEffectSelf(effect: Effect) {
        when (effect) {
            is CameraContract.ViewEffect.TakePicture -> {
                takePicture(effect.output)
            }
            is CameraContract.ViewEffect.StartVideo -> {
                startVideo(effect.output)
            }
            is CameraContract.ViewEffect.StartFocusAndMetering -> {
                // The camera is nullable, so when none is bound yet the focus request is skipped
                // without error.
                camera?.cameraControl?.startFocusAndMetering(effect.action)
            }
        }
    }

    fun createContent(
        layout: _LinearLayout,
        onBackPressedDispatcher: OnBackPressedDispatcher,
        activity: AppCompatActivity,
        cameraType: String?
    ): _LinearLayout {
        // Two stacked rows: the preview row has height 0 with weight 1 so it takes all leftover
        // height, and the control row wraps its content.
        return layout.apply {
            relativeLayout {
                cameraPreview {
                    cameraPreview = this
                    // Each new preview starts in still-image mode, so the first bind uses image
                    // capture.
                    isVideo = false
                    initCamera(activity, cameraType)
                    installTouchGestures()
                }.lparams(matchParent, matchParent)
                imageView {
                    setImageResource(R.mipmap.ic_close)
                    setOnClickListener { onBackPressedDispatcher.onBackPressed() }
                    padding = 10.dp2px()
                }.lparams(45.dp2px(), 45.dp2px())
            }.lparams(width = matchParent, height = 0) {
                weight = 1f
            }

            relativeLayout {
                timeControlView = textView {
                    textSize = Constants.TextSize.large
                    textColor = Constants.Color.WHITE
                    visibility = View.GONE
                }.lparams(width = wrapContent, height = wrapContent) {
                    centerVertically()
                    alignParentLeft()
                }

                circleButtonView {
                    // Registers the shutter listeners inside an event flow, so gestures reach the
                    // event processor as view events.
                    optCamera(this, activity, cameraType)
                }.lparams(width = 75.dp2px(), height = 75.dp2px()) {
                    centerInParent()
                }

                setPadding(16.dp2px(), 20.dp2px(), 16.dp2px(), 20.dp2px())
            }.lparams(width = matchParent, height = wrapContent)
        }
    }

    /**
     * Null or empty text hides the label, while a value such as "00:05" shows it.
     */
    fun setTime(time: String?) {
        timeControlView?.apply {
            text = time
            setVisible(!time.isNullOrEmpty())
        }
    }

    private fun optCamera(
        view: CircleButtonView,
        owner: AppCompatActivity,
        cameraType: String?
    ) {
        // The listener lives only as long as this producer flow is collected; awaitClose removes
        // it when collection ends, so the button no longer calls back into this widget.
        postEvent<CameraContract.ViewEvent> {
            view.setOnProgressTouchListener(object : CircleButtonView.OnProgressTouchListener {
                override fun onClick(photoButton: CircleButtonView) {
                    // The camera is rebound only when the mode actually changes, so repeated taps
                    // in photo mode do not reinitialize it.
                    if (isVideo) {
                        isVideo = false
                        initCamera(owner, cameraType)
                    }

                    safeOffer(CameraContract.ViewEvent.TakePictureStart)
                }

                override fun onLongClick(photoButton: CircleButtonView) {
                    photoButton.start()
                    if (!isVideo) {
                        isVideo = true
                        initCamera(owner, cameraType)
                    }
                    // The mode switch runs before the event is offered, so the video use case is
                    // requested first.
                    safeOffer(CameraContract.ViewEvent.StartVideo)
                }

                // Releasing the long press stops the button's progress animation as well as the
                // recording.
                override fun onLongClickUp(photoButton: CircleButtonView) {
                    photoButton.stop()
                    stopVideo()
                }

                override fun onFinish() {
                    stopVideo()
                }
            })

            awaitClose {
                view.setOnProgressTouchListener(null)
            }
        }
    }

    override fun showLoading() {
        // The dialog is shown on whichever activity is on top, and only if that activity is a
        // BaseMviActivity; otherwise the call has no effect.
        withTopActivitySync {
            (it as? BaseMviActivity<*, *, *, *>)?.showLoadingDialog()
        }
    }

    override fun hideLoading() {
        withTopActivitySync {
            (it as? BaseMviActivity<*, *, *, *>)?.dismissLoadingDialog()
        }
    }

    /**
     * Exactly one capture use case is added per bind: video capture when isVideo is true, image
     * capture otherwise.
     */
    override fun addUseCase(builder: UseCaseGroup.Builder) {
        if (isVideo) {
            builder.addUseCase(getVideoCapture())
        } else {
            builder.addUseCase(getImageCapture())
        }
    }

    /**
     * Turns the producer block into a flow with toFlow and hands it to the event processor.
     */
    private inline fun <reified E : CameraContract.ViewEvent> postEvent(noinline block: suspend ProducerScope<E>.() -> Unit) {
        toFlow(block).dispatchEventToProcessor()
    }
}
