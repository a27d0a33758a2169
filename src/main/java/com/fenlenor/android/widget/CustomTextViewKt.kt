/*
 * Anko DSL builders for CustomTextView, called from a ViewManager, a Context or an Activity. Each
 * one wraps the context with AnkoInternals, constructs the view and applies the init block before
 * adding it. It then adds the view through AnkoInternals.addView and returns it.
 */
package com.fenlenor.android.widget

import android.app.Activity
import android.content.Context
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.customTextView(init: CustomTextView.() -> Unit): CustomTextView {
    val view = CustomTextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), -1))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun Context.customTextView(init: CustomTextView.() -> Unit): CustomTextView {
    val view = CustomTextView(AnkoInternals.wrapContextIfNeeded(this, -1))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun Activity.customTextView(init: CustomTextView.() -> Unit): CustomTextView {
    val view = CustomTextView(AnkoInternals.wrapContextIfNeeded(this, -1))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
