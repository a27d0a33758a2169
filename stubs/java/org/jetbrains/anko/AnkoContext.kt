// Stand-in for Anko's org.jetbrains.anko.AnkoContext (Anko is not served by any registry): a ViewManager
// that holds the view built on it, without a parent, so that the caller can add it where it wants.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        throw UnsupportedOperationException("An AnkoContext keeps the view built on it")
    }

    companion object {
        fun create(ctx: Context): AnkoContext<Context> = AnkoContextImpl(ctx, ctx)
    }
}

open class AnkoContextImpl<T>(override val ctx: Context, override val owner: T) : AnkoContext<T> {
    private var builtView: View? = null

    override val view: View
        get() = builtView ?: throw IllegalStateException("No view was built on this AnkoContext")

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        if (params != null) view.layoutParams = params
        builtView = view
    }
}
