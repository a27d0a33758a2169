/*
 * Builds the preview screen's views inside the given layout. The upper area shows the file at path
 * either as an image or as a playing video, with a close icon on top of it. A bottom bar holds a
 * finish button. The close icon sets a cancelled result and then goes back through the back-press
 * dispatcher. The finish button sends a FinishEvent with the same path through the EventDispatcher
 * delegate, to whatever processor is attached to it.
 */
package com.evmedex.im.view.camera

import android.app.Activity
import android.graphics.drawable.Drawable
import android.widget.MediaController
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedDispatcher
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.android.mvi.event.EventDispatcherImpl
import com.fenlenor.android.mvi.event.clickEvents
import com.fenlenor.extensions.dp2px
import com.evmedex.im.R
import com.evmedex.im.view.camera.CameraContract.ViewEvent
import com.evmedex.im.view.camera.CameraContract.ViewEvent.FinishEvent
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.button
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.videoView
import org.jetbrains.anko.wrapContent

class PreviewWidget : EventDispatcher<ViewEvent> by EventDispatcherImpl() {

    fun createContent(
        layout: _LinearLayout,
        onBackPressedDispatcher: OnBackPressedDispatcher,
        activity: PreviewActivity,
        path: String,
        isImage: Boolean = true
    ): _LinearLayout =
        layout.apply {

            relativeLayout {
                //预览视图
                if (isImage) {
                    imageView {
                        // If the file cannot be decoded, createFromPath returns null and the image
                        // view stays empty.
                        setImageDrawable(Drawable.createFromPath(path))
                    }.lparams(matchParent, matchParent) {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                } else {
                    videoView {
                        // The controller and the video view are linked in both directions, so the
                        // controls act on this view. Playback starts as soon as the view is built.
                        val mediaController = MediaController(activity)
                        setVideoPath(path)
                        mediaController.setMediaPlayer(this)
                        setMediaController(mediaController)
                        requestFocus()
                        start()
                    }.lparams(matchParent, matchParent) {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                }

                //关闭按钮
                imageView {
                    setImageResource(R.mipmap.ic_close)
                    setOnClickListener {
                        // The result is set before the back press is dispatched, so it is already
                        // in place if the back press closes the activity.
                        activity.setResult(Activity.RESULT_CANCELED)
                        onBackPressedDispatcher.onBackPressed()
                    }
                    padding = 10.dp2px()
                }.lparams(45.dp2px(), 45.dp2px())
            }.lparams {
                weight = 1.0f
                width = matchParent
                // With zero height and weight 1, this area fills all the space left after the
                // wrap-content bottom bar.
                height = 0
            }

            relativeLayout {
                //完成按钮
                button {
                    text = "完成"
                    // Each click creates a new FinishEvent carrying this path and passes it on to
                    // the dispatcher's processor.
                    clickEvents {
                        FinishEvent(path)
                    }.dispatchEventToProcessor()
                }.lparams {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                }
            }.lparams(matchParent, wrapContent)
        }

}
