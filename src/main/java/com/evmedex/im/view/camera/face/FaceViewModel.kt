/*
 * Handles face-screen events in viewModelScope and turns them into view effects. A focus event
 * becomes a delayed StartFocusAndMetering effect, and a finish event becomes a FinishEffect. Other
 * events match no branch and do nothing.
 */
package com.evmedex.im.view.camera.face

import android.os.Bundle
import androidx.camera.core.FocusMeteringAction
import androidx.lifecycle.viewModelScope
import com.fenlenor.android.mvi.CommonViewEffect
import com.fenlenor.android.mvi.event.EventProcessor
import com.evmedex.im.helper.Utils
import com.evmedex.im.view.BaseViewModel
import com.evmedex.im.view.camera.CameraContract
import com.evmedex.im.view.camera.CameraViewEvent
import kotlinx.coroutines.launch

class FaceViewModel<E: CameraViewEvent> : BaseViewModel<FaceContract.ViewState>(FaceContract.ViewState()), EventProcessor<E> {

    override fun processEvent(event: E) {
        viewModelScope.launch {
            when (event) {
                is CameraViewEvent.FocusMeteringAction -> {
                    //1s后再进行聚焦
                    Utils.delay(1000) {
                        // A builder given only a point uses CameraX's default metering modes:
                        // autofocus, auto exposure and auto white balance.
                        val focusMeteringAction = FocusMeteringAction.Builder(event.point).build()
                        val viewEffect = FaceContract.ViewEffect.StartFocusAndMetering(focusMeteringAction)
                        setViewEffect(viewEffect)
                    }
                }
                is FaceContract.ViewEvent.FinishEvent -> {
                    // When finish is true this yields an empty Bundle, and when it is false it
                    // yields null; either value is passed to FinishEffect.
                    val bundle = if (event.finish) {
                        Bundle().apply {

                        }
                    } else {
                        null
                    }
                    setViewEffect(CommonViewEffect.FinishEffect(bundle))
                }
            }
        }
    }

}
