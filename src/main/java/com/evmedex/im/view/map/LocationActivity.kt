/*
 * Hosts a map location picker whose state lives in MapViewModel. Starting coordinates from the
 * intent go to the view model, and the map content is handed to a lazily built ContentWidget that
 * sends its events to the same view model. Each new view state updates that widget and shows the
 * save action only once a current location exists. Effects are ignored.
 */
package com.evmedex.im.view.map

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.android.mvi.event.clickEvents
import com.fenlenor.android.widget.labelView
import com.fenlenor.extensions.setVisible
import com.evmedex.finance.view.map.MapContract
import com.evmedex.im.Constants
import com.evmedex.im.view.BaseMviActivity
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.textColor

class LocationActivity : BaseMviActivity<MapContract.ViewState, MapContract.ViewEvent, Effect, MapViewModel>(), EventDispatcher<MapContract.ViewEvent> {

    private var submitBtn: View? = null

    override val viewModel: MapViewModel by viewModels()

    /**
     * Built on first use by createContent, onSaveInstanceState or renderViewState, whichever runs
     * first; its events go straight to the view model.
     */
    private val contentWidget:ContentWidget by lazy { ContentWidget().apply { setEventProcessor(viewModel) } }

    override fun onCreateSelf(savedInstanceState: Bundle?): Boolean {
        // The caller puts the coordinates as Double extras; a missing extra gives null, so initMap
        // may receive null coordinates.
        viewModel.initMap(this.intent.extras?.get("latitude")?.toString(),this.intent.extras?.get("longitude")?.toString())

        title = "选择位置信息"
        return super.onCreateSelf(savedInstanceState)
    }

    override fun _RelativeLayout.createAction(): View {
        return labelView {
            submitBtn = this
            text = "保存"
            textSize = Constants.TextSize.normal
            // Starts hidden; renderViewState reveals it once the state holds a current location,
            // so saving is not offered before a location is chosen.
            visibility = View.GONE
            textColor = Color.RED

            clickEvents { MapContract.ViewEvent.SaveLoc }.dispatchEventToProcessor()

        }.lparams {
            centerVertically()
            alignParentRight()
        }
    }

    override fun _LinearLayout.createContent(savedInstanceState: Bundle?): View {
        // Registers the widget with the activity lifecycle before its view is built, so it can
        // follow lifecycle changes.
        contentWidget.addObserver(lifecycle)
        return contentWidget.createContent(this,savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the widget store its own state in the same bundle after the activity's.
        contentWidget.onSaveInstanceState(outState)
    }

    private fun showSubmitBtn(isShow:Boolean){
        // submitBtn stays null until createAction runs, so a state rendered earlier leaves the
        // button untouched.
        if (submitBtn != null) {
            submitBtn!!.setVisible(isShow)
        }
    }

    override fun renderViewState(state: MapContract.ViewState) {
        showSubmitBtn(state.currentLoc != null)
        contentWidget.renderViewState(state)
    }

    override fun renderViewEffectSelf(effect: Effect) {
    }

    /**
     * Events dispatched through this activity reach the same view model the widget uses.
     */
    override fun dispatchEvent(event: MapContract.ViewEvent) {
        viewModel.processEvent(event)
    }
}
