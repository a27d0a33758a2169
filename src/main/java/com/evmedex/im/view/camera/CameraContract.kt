/*
 * Declares the camera screen's MVI contract: a state holding a path, a time string and a
 * photo-or-video flag, events built on the shared camera events, and effects carrying CameraX
 * output options or a focus-metering action.
 */
package com.evmedex.im.view.camera

import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.VideoCapture
import com.fenlenor.android.mvi.Effect

interface CameraContract {

    data class ViewState(
        var path: String = "",
        /**
         * 时间
         */
        val time: String = "",

        /**
         * true 拍照,false 视频
         */
        var isImage: Boolean = true
    )

    /**
     * Because these extend CameraViewEvent, they sit in one event hierarchy with the zoom, focus,
     * ready and capture-result events.
     */
    interface ViewEvent : CameraViewEvent {
        data class FinishEvent(val path: String) : ViewEvent
        object StartVideo : ViewEvent
        object TakePictureStart : ViewEvent
    }

    interface ViewEffect : Effect {
        data class TakePicture(val output: ImageCapture.OutputFileOptions) : ViewEffect

        data class StartVideo(val output: VideoCapture.OutputFileOptions) : ViewEffect

        data class StartFocusAndMetering(val action: FocusMeteringAction) : ViewEffect
    }
}
