// Stand-in for Anko's constraint-layout module (org.jetbrains.anko.constraint.layout; Anko is not served by any
// registry), on androidx.constraintlayout: the container with `lparams`, its factory and the barrier factory.
package org.jetbrains.anko.constraint.layout

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewManager
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.wrapContent

open class _ConstraintLayout(ctx: Context) : ConstraintLayout(ctx) {
    inline fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: ConstraintLayout.LayoutParams.() -> Unit = {}
    ): T {
        // validate() turns the constraints set in init into the resolved anchors the layout reads.
        layoutParams = ConstraintLayout.LayoutParams(width, height).apply(init).apply { validate() }
        return this
    }
}

inline fun ViewManager.constraintLayout(init: _ConstraintLayout.() -> Unit = {}) = ankoView(::_ConstraintLayout, 0, init)
inline fun Context.constraintLayout(init: _ConstraintLayout.() -> Unit = {}) = ankoView(::_ConstraintLayout, 0, init)
inline fun Activity.constraintLayout(init: _ConstraintLayout.() -> Unit = {}) = ankoView(::_ConstraintLayout, 0, init)

inline fun ViewManager.barrier(init: Barrier.() -> Unit = {}) = ankoView(::Barrier, 0, init)
