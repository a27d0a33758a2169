/*
 * Shows a full-screen preview of a captured file on a black background. The layout comes from
 * PreviewWidget, which receives the srcPath and isImage intent extras. Events from the widget and
 * from dispatchEvent both end in PreviewViewModel, and this activity ignores view state and
 * effects.
 */
package com.evmedex.im.view.camera

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.EventDispatcher
import com.evmedex.im.view.BaseMviActivity
import org.jetbrains.anko._LinearLayout

class PreviewActivity :
    BaseMviActivity<CameraContract.ViewState, CameraContract.ViewEvent, Effect, PreviewViewModel>(),
    EventDispatcher<CameraContract.ViewEvent> {

    private val projectId by lazy { intent.getStringExtra("projectId") ?: "" }

    override val viewModel: PreviewViewModel by viewModels()

    override fun getBackgroundColor(): Int {
        return Color.BLACK
    }

    override fun onCreateSelf(savedInstanceState: Bundle?): Boolean {
        return false
    }

    override fun renderViewState(state: CameraContract.ViewState) {
    }

    override fun renderViewEffectSelf(effect: Effect) {
    }

    /**
     * Lazy, so the view model is already available when the widget is wired to it as its event
     * processor.
     */
    private val contentWidget: PreviewWidget by lazy {
        PreviewWidget().apply {
            setEventProcessor(this@PreviewActivity.viewModel)
        }
    }

    /**
     * A missing srcPath becomes an empty string, and a missing isImage defaults to true, so the
     * file is treated as an image.
     */
    override fun _LinearLayout.createContent(savedInstanceState: Bundle?): View {
        return contentWidget.createContent(
            this, onBackPressedDispatcher, this@PreviewActivity,
            intent.getStringExtra("srcPath") ?: "",
            intent.getBooleanExtra("isImage", true)
        )
    }

    override fun dispatchEvent(event: CameraContract.ViewEvent) {
        viewModel.processEvent(event)
    }
}
