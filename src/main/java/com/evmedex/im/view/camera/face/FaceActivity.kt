/*
 * Shows the face camera screen by building its content from a FaceWidget and forwarding each view
 * effect to that widget. Events reach the view model in two ways: the widget gets the view model
 * as its event processor, and dispatchEvent passes events to processEvent. State updates are
 * received but not drawn.
 */
package com.evmedex.im.view.camera.face

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.EventDispatcher
import com.evmedex.im.view.BaseMviActivity
import org.jetbrains.anko._LinearLayout

class FaceActivity : BaseMviActivity<FaceContract.ViewState, FaceContract.ViewEvent, Effect, FaceViewModel<FaceContract.ViewEvent>>(),
    EventDispatcher<FaceContract.ViewEvent> {
    private val viewModelLazy = viewModels<FaceViewModel<FaceContract.ViewEvent>>()

    override val viewModel: FaceViewModel<FaceContract.ViewEvent>
        get() = viewModelLazy.value

    /**
     * Built on first access. That access reads viewModelLazy.value, so the view model is created
     * before the widget is wired to it.
     */
    private val contentWidget by lazy { FaceWidget(lifecycleScope).apply { setEventProcessor(viewModel) } }

    override fun onCreateSelf(savedInstanceState: Bundle?): Boolean {
        return false
    }

    override fun _LinearLayout.createContent(savedInstanceState: Bundle?): View {
        return contentWidget.createContent(this, this@FaceActivity)
    }

    override fun renderViewEffectSelf(effect: Effect) {
        contentWidget.renderViewEffectSelf(effect)
    }

    override fun renderViewState(state: FaceContract.ViewState) {
    }

    override fun dispatchEvent(event: FaceContract.ViewEvent) {
        viewModel.processEvent(event)
    }

    override fun getBackgroundColor(): Int = Color.BLACK
}
