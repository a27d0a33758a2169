/*
 * Anko layout DSL builders for camera preview, circle button, tip, viewfinder and map views; each
 * creates its view from the parent's context, runs the caller's init block on it, and adds it to
 * the parent.
 */
package com.evmedex.im.widget

import android.view.ViewManager

import androidx.camera.view.PreviewView

import com.amap.api.maps.MapView
import com.fenlenor.ui.ViewFinder

import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.cameraPreview(init: PreviewView.() -> Unit) = ankoView( { PreviewView(it) }, theme = -1, init = init)

inline fun ViewManager.circleButtonView(init: CircleButtonView.() -> Unit): CircleButtonView {
    return ankoView({ ctx -> CircleButtonView(ctx) }, theme = -1) { init() }
}
inline fun ViewManager.tipView(init: TipView.() -> Unit): TipView {
    return ankoView({ ctx -> TipView(ctx) }, theme = -1) { init() }
}
inline fun ViewManager.finder(init: ViewFinder.() -> Unit): ViewFinder {
    return ankoView({ ctx -> ViewFinder(ctx) }, theme = -1, init = init)
}

/**
 * MapView is built through its three-argument constructor, with no XML attributes and a zero
 * default style.
 */
inline fun ViewManager.mapView(init: MapView.() -> Unit) = ankoView( { MapView(it, null, 0) }, theme = -1, init = init)
