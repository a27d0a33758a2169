/*
 * Turns the preview screen's finish event into a finish effect. For a FinishEvent, processEvent
 * puts the event's path into a Bundle and passes it to setViewEffect, inside viewModelScope.
 */
package com.evmedex.im.view.camera

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fenlenor.android.mvi.CommonViewEffect
import com.fenlenor.android.mvi.event.EventProcessor
import com.evmedex.im.view.BaseViewModel
import com.evmedex.im.view.camera.CameraContract.ViewEvent
import com.evmedex.im.view.camera.CameraContract.ViewEvent.FinishEvent
import com.evmedex.im.view.camera.CameraContract.ViewState
import kotlinx.coroutines.launch

class PreviewViewModel : BaseViewModel<ViewState>(ViewState()), EventProcessor<ViewEvent> {

    override fun processEvent(event: ViewEvent) {
        viewModelScope.launch {
            when (event) {
                is FinishEvent -> {
                    val bundle = Bundle()
                    // Any code that reads the finish effect's bundle must use this same key to get
                    // the path back.
                    bundle.putString("srcPath", event.path)
                    setViewEffect(CommonViewEffect.FinishEffect(bundle))
                }
            }
        }
    }
}
