/*
 * Defines the scan screen's MVI contract: events carry camera frames for analysis, state holds a
 * path, and effects request focus and metering.
 */
package com.evmedex.im.view.camera.scan

import androidx.camera.core.FocusMeteringAction
import com.fenlenor.android.mvi.Effect
import com.evmedex.im.view.camera.CameraViewEvent

interface ScanContract {

    interface ViewEvent : CameraViewEvent {
        data class AnalyzerEvent(val image: CameraImage) : ViewEvent
    }

    /**
     * path starts empty and is a var, so it can be changed in place.
     */
    data class ViewState(var path: String = "")

    interface ViewEffect : Effect {
        data class StartFocusAndMetering(val action: FocusMeteringAction) : ViewEffect
    }

}
