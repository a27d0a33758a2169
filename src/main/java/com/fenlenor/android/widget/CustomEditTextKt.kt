/*
 * Anko DSL builders for CustomEditText, called from a parent ViewManager, a Context or an
 * Activity. Each one wraps the context through AnkoInternals, builds the view and runs the init
 * block on it before it is added. It then hands the view to AnkoInternals.addView and returns it.
 */
package com.fenlenor.android.widget

import android.app.Activity
import android.content.Context
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.customEditText(init: CustomEditText.() -> Unit): CustomEditText {
    val view = CustomEditText(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), -1))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun Context.customEditText(init: CustomEditText.() -> Unit): CustomEditText {
    val view = CustomEditText(AnkoInternals.wrapContextIfNeeded(this, -1))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun Activity.customEditText(init: CustomEditText.() -> Unit): CustomEditText {
    val view = CustomEditText(AnkoInternals.wrapContextIfNeeded(this, -1))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
