/*
 * Sets the face screen's contract: a state holding a path, a finish event added to the shared
 * camera events, and a CameraX focus-and-metering effect.
 */
package com.evmedex.im.view.camera.face

import androidx.camera.core.FocusMeteringAction
import com.fenlenor.android.mvi.Effect
import com.evmedex.im.view.camera.CameraViewEvent

interface FaceContract {

    data class ViewState(
        var path: String = ""
    )

    interface ViewEvent : CameraViewEvent {

        data class FinishEvent(var finish: Boolean = true) : ViewEvent
    }

    interface ViewEffect : Effect {

        data class StartFocusAndMetering(val action: FocusMeteringAction) : ViewEffect
    }
}
