/*
 * Anko DSL builders that create a LabelView with a wrapped context, from a parent ViewManager, a
 * Context or an Activity. Each applies the init block first, then adds the view through
 * AnkoInternals.addView and returns it.
 */
package com.fenlenor.android.widget

import android.app.Activity
import android.content.Context
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.labelView(init: LabelView.() -> Unit): LabelView {
    val view = LabelView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), -1))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun Context.labelView(init: LabelView.() -> Unit): LabelView {
    val view = LabelView(AnkoInternals.wrapContextIfNeeded(this, -1))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun Activity.labelView(init: LabelView.() -> Unit): LabelView {
    val view = LabelView(AnkoInternals.wrapContextIfNeeded(this, -1))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
