/*
 * Builds the map screen's content inside an Anko linear layout: a search bar, an AMap map with a
 * fixed pin at its centre, and a list of locations. User input from each part becomes a
 * MapContract.ViewEvent sent through the delegated EventDispatcher. Each input source is wrapped
 * in toFlow, where awaitClose removes its listeners, and is then passed to
 * dispatchEventToProcessor. createContent must run first, because it fills the nullable view, map
 * and adapter references; until then renderViewState, onSaveInstanceState and the lifecycle
 * observer silently do nothing through the with* helpers.
 */
package com.evmedex.im.view.map

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.android.mvi.event.EventDispatcherImpl
import com.fenlenor.android.mvi.event.toFlow
import com.fenlenor.android.widget.customEditText
import com.fenlenor.android.widget.recyclerView.ComponentAdapter
import com.fenlenor.android.widget.recyclerView.componentAdapter
import com.fenlenor.android.widget.recyclerView.linear
import com.fenlenor.coroutines.safeOffer
import com.fenlenor.extensions.dp2px
import com.fenlenor.image.radius
import com.fenlenor.image.rectangleDrawable
import com.fenlenor.util.SoftKeyboardUtil
import com.evmedex.finance.view.map.MapContract
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.widget.mapView

import kotlinx.coroutines.channels.awaitClose

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

/**
 * Event dispatching comes from EventDispatcherImpl by delegation, and every flow built below is
 * handed to it with dispatchEventToProcessor.
 */
class ContentWidget : EventDispatcher<MapContract.ViewEvent> by EventDispatcherImpl() {

    /**
     * Set in createMap once the view exists; while null, withMapView skips its block and returns
     * null.
     */
    private var aMapView: MapView? = null
    /**
     * Assigned only after the map's listeners are wired, so withMap does nothing before createMap
     * has run.
     */
    private var aMap: AMap? = null
    /**
     * Set by createContent; until then bindData drops the list it is given.
     */
    private var actionAdapter: ComponentAdapter? = null

    /**
     * Held so renderViewState can write the search key back into the field.
     */
    private var searchEdit: EditText? = null

    /**
     * Any of these actions counts as submitting the search and produces SearchBtnClick; other
     * action ids are left to the default handling.
     */
    internal val searchImeActions = arrayOf(
        EditorInfo.IME_ACTION_SEARCH,
        EditorInfo.IME_ACTION_GO,
        EditorInfo.IME_ACTION_DONE,
        EditorInfo.IME_ACTION_NEXT
    )

    /**
     * Forwards resume, pause and destroy to the MapView, which the map view needs in order to
     * manage its own state. Events that arrive before createMap has run are ignored, and on
     * destroy the observer unregisters itself.
     */
    fun addObserver(owner: Lifecycle) {
        owner.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Captured here because inside the withMapView block `this` is the MapView, not
                // the observer.
                val observer = this
                withMapView {
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> onResume()
                        Lifecycle.Event.ON_PAUSE -> onPause()
                        Lifecycle.Event.ON_DESTROY -> {
                            onDestroy()
                            owner.removeObserver(observer)
                        }
                        else -> Unit
                    }
                }
            }
        })
    }

    /**
     * Does nothing if the map view has not been created yet.
     */
    fun onSaveInstanceState(savedInstanceState: Bundle?) {
        withMapView { onSaveInstanceState(savedInstanceState) }
    }

    /**
     * A null currentLoc leaves the camera where it is, while the list is rebound on every call.
     */
    fun renderViewState(state: MapContract.ViewState) {
        state.currentLoc?.let {
            setPosition(LatLng(it.latitude, it.longitude))
        }
        bindData(state.datas)
        // Writes the key back only when it is empty, which clears the field; a non-empty key
        // leaves the typed text untouched. While the search flow is collected, clearing it also
        // fires the TextWatcher, which sends SearchKeyChanged with an empty string.
        searchEdit?.takeIf { state.key.isEmpty() }?.setText(state.key)
    }

    private fun setPosition(latLng: LatLng) {
        // newLatLng only pans the camera, so the zoom set in createMap is kept.
        withMap { moveCamera(CameraUpdateFactory.newLatLng(latLng)) }
    }

    private fun _LinearLayout.createSearch(): FrameLayout {
        return frameLayout {
            // Declared vertical, but the next lines switch the orientation to horizontal, so the
            // icon and the input sit in one row.
            verticalLayout {

                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL

                // Gives the row a grey pill shape with a 30dp corner radius.
                background = rectangleDrawable {
                    color = Constants.Color.DIVIDER_GRAY
                    radius {
                        radius = 30f.dp2px()
                    }
                }

                imageView {
                    setImageResource(R.drawable.search)
                }.lparams {
                    height = 18.dp2px()
                    width = 18.dp2px()
                }

                customEditText {

                    searchEdit = this

                    setSingleLine()
                    textSize = Constants.TextSize.normal

                    textColor = Constants.Color.BLACK
                    setImeActionLabel("搜索", EditorInfo.IME_ACTION_SEARCH)
                    imeOptions = EditorInfo.IME_ACTION_SEARCH
                    hint = "请输入搜索关键字"

                    background = null

                    toFlow<MapContract.ViewEvent> {

                        val textChanged = object : TextWatcher {
                            override fun afterTextChanged(s: Editable?) {
                                // Reads the field's current text rather than the Editable
                                // argument, so each edit sends the whole query.
                                safeOffer(MapContract.ViewEvent.SearchKeyChanged(text.toString()))
                            }

                            override fun beforeTextChanged(
                                s: CharSequence?,
                                start: Int,
                                count: Int,
                                after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence?,
                                start: Int,
                                before: Int,
                                count: Int
                            ) {
                            }
                        }
                        val actionChanged = TextView.OnEditorActionListener { _, actionId, _ ->
                            if (actionId in searchImeActions) {
                                // Focus is cleared and the keyboard hidden before the event is
                                // sent; runCatching swallows any failure from hiding, so
                                // SearchBtnClick is still offered.
                                clearFocus()
                                runCatching {
                                    SoftKeyboardUtil.hide(this@customEditText)
                                }
                                safeOffer(MapContract.ViewEvent.SearchBtnClick(text.toString()))
                                // Returning true consumes the action, so the IME does not also run
                                // its default behaviour.
                                true
                            } else {
                                false
                            }
                        }
                        addTextChangedListener(textChanged)

                        setOnEditorActionListener(actionChanged)

                        // Keeps the flow open until its collector cancels, then detaches both
                        // listeners so the field no longer emits.
                        awaitClose {
                            removeTextChangedListener(textChanged)
                            setOnEditorActionListener(null)
                        }
                    }.dispatchEventToProcessor()
                }.lparams {
                    // A zero width with weight 1 lets the input fill whatever row width the 18dp
                    // icon leaves.
                    width = 0
                    weight = 1f
                    height = wrapContent
                }

                val padding = 8.dp2px()
                val horizontalPadding = 16.dp2px()
                setPadding(horizontalPadding, padding, horizontalPadding, padding)
            }.lparams(width = matchParent, height = wrapContent)

            // The outer frame adds the same padding around the pill and a white background behind
            // it.
            val padding = 8.dp2px()
            val horizontalPadding = 16.dp2px()
            setPadding(horizontalPadding, padding, horizontalPadding, padding)
            backgroundColor = Color.WHITE
        }.lparams(width = matchParent, height = wrapContent)
    }

    private fun _LinearLayout.createMap(savedInstanceState: Bundle?) {
        frameLayout {
            mapView {

                aMapView = this
                // The MapView must receive onCreate with the saved state before its map is used.
                onCreate(savedInstanceState)
                map.apply {
                    // Starts at zoom level 16; setPosition later pans without changing it.
                    moveCamera(CameraUpdateFactory.zoomTo(16f))
                    toFlow<MapContract.ViewEvent> {
                        val listener = AMap.OnMapClickListener {
                            safeOffer(MapContract.ViewEvent.OnMapClick(it))
                        }

                        val changeListener = object : AMap.OnCameraChangeListener {
                            override fun onCameraChange(position: CameraPosition?) {
                            }

                            // Only the end of a camera move is reported, not each intermediate
                            // step; a null position is passed on unchanged.
                            override fun onCameraChangeFinish(position: CameraPosition?) {
                                safeOffer(MapContract.ViewEvent.OnMapMove(position))
                            }
                        }
                        addOnMapClickListener(listener)
                        addOnCameraChangeListener(changeListener)

                        awaitClose {
                            removeOnMapClickListener(listener)
                            removeOnCameraChangeListener(changeListener)
                        }
                    }.dispatchEventToProcessor()
                    aMap = this
                }
            }.lparams(width = matchParent, height = matchParent)

            // The pin is drawn over the map's centre, so it marks the camera target reported by
            // OnMapMove.
            imageView {
                setImageResource(R.drawable.ic_location_red_36)
            }.lparams {
                gravity = Gravity.CENTER
            }
        }.lparams {
            // With zero height and weight 2 against the list's weight 1, the map takes two thirds
            // of the height left after the search bar; for example, 900px remaining gives 600px to
            // the map and 300px to the list.
            weight = 2f
            width = matchParent
            height = 0
        }
    }

    /**
     * Children are added in order as search bar, map and list, and all three references used
     * elsewhere are set here.
     */
    fun createContent(layout: _LinearLayout, savedInstanceState: Bundle?): RecyclerView {

        layout.createSearch()

        layout.createMap(savedInstanceState)

        return with(layout) {
            recyclerView {
                linear()
                actionAdapter = componentAdapter {
                    diff<Location> {
                        // Items match only when they are the same instance, so an equal-coordinate
                        // copy counts as a different item.
                        areItemsTheSame { old, new ->
                            new === old
                        }
                        // Only latitude and longitude are compared, so changes to other fields do
                        // not count as a content change.
                        areContentsTheSame { old, new ->
                            new.longitude == old.longitude && new.latitude == old.latitude
                        }
                    }

                    itemView<Location> {
                        // The block receives the row index and model; its flow offers one
                        // OnLocationClick and then stays open with nothing to clean up.
                        ItemVH { index, model ->
                            toFlow<MapContract.ViewEvent> {
                                safeOffer(MapContract.ViewEvent.OnLocationClick(index, model))
                                awaitClose {}
                            }.dispatchEventToProcessor()
                        }
                    }
                }
            }.lparams {
                width = matchParent
                height = 0
                weight = 1f
            }
        }
    }

    private fun bindData(list: List<Location>) {
        // Replaces the adapter's data, and the diff callbacks above decide which rows change.
        withAdapter { setData(list) }
    }

    /**
     * Returns null without running the block while the adapter is unset.
     */
    private fun <R> withAdapter(block: ComponentAdapter.() -> R): R? {
        val adapter = actionAdapter ?: return null
        return block(adapter)
    }

    /**
     * Returns null without running the block while the map view is unset.
     */
    private fun <R> withMapView(block: MapView.() -> R): R? {
        val view = aMapView ?: return null
        return block.invoke(view)
    }

    /**
     * Returns null without running the block while the map is unset.
     */
    private fun <R> withMap(block: AMap.() -> R): R? {
        val map = aMap ?: return null
        return block.invoke(map)
    }
}
