/*
 * Gathers a drawable, gravity and orientation as mutable properties, then build() wraps them in a
 * ClipDrawable.
 */
package com.fenlenor.image

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity

@DrawableDSL
class ClipDrawableBuilder {

    var drawable: Drawable? = null
    var gravity: Int = Gravity.START
    var orientation: Int = ClipDrawable.HORIZONTAL

    fun build(): ClipDrawable {
        // Fails with IllegalStateException when drawable was never assigned.
        val drawable = drawable ?: throw IllegalStateException("drawable must be non-null")
        return ClipDrawable(drawable, gravity, orientation)
    }

}
