/*
 * Base camera events: zoom ratio, focus and metering point, readiness, photo and recording
 * results, and a video refresh.
 */
package com.evmedex.im.view.camera

import android.net.Uri
import androidx.camera.core.MeteringPoint
import com.fenlenor.android.mvi.event.Event

interface CameraViewEvent : Event {

    //设置变焦
    data class ZoomAction(val zoomRatio: Float) : CameraViewEvent

    //对焦/测光
    data class FocusMeteringAction(var point: MeteringPoint) : CameraViewEvent

    //准备完毕
    object CameraReady : CameraViewEvent

    /**
     * The output Uri defaults to null, so the end of a capture can be reported without a file Uri.
     */
    data class TakePictureEnd(val output: Uri? = null) : CameraViewEvent

    data class StopVideo(val output: Uri? = null) : CameraViewEvent

    object RefreshVideo : CameraViewEvent
}
