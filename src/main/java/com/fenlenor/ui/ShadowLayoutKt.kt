/*
 * Anko DSL builders: each one creates a ShadowLayout, runs the init block on it before adding it
 * to the receiver, and returns the view.
 */
package com.fenlenor.ui

import android.content.Context
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

inline fun Context.shadowLayout(init: ShadowLayout.() -> Unit): ShadowLayout {
    val context = AnkoInternals.wrapContextIfNeeded(this, -1)
    val view = ShadowLayout(context)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.shadowLayout(init: ShadowLayout.() -> Unit): ShadowLayout {
    val context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), -1)
    val view = ShadowLayout(context)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
