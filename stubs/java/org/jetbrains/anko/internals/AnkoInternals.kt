// Stand-in for Anko's org.jetbrains.anko.internals.AnkoInternals (Anko is not served by any registry):
// only the members this tree calls. A built view joins its parent, the AnkoContext that builds it, or the
// activity's content; a view built on a plain Context stays without a parent.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext

object AnkoInternals {

    fun addView(manager: ViewManager, view: View) {
        when (manager) {
            is ViewGroup -> manager.addView(view)
            is AnkoContext<*> -> manager.addView(view, null)
            else -> throw IllegalArgumentException("$manager is not a ViewGroup or an AnkoContext")
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun addView(ctx: Context, view: View) {
    }

    fun addView(activity: Activity, view: View) {
        activity.setContentView(view)
    }

    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        is AnkoContext<*> -> manager.ctx
        else -> throw IllegalArgumentException("$manager is not a ViewGroup or an AnkoContext")
    }

    /** A theme id of 0 or less (the callers pass -1) keeps the context as it is. */
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
        if (theme > 0) ContextThemeWrapper(ctx, theme) else ctx

    fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")
}
