package com.fenlenor.image

import android.graphics.drawable.GradientDrawable

/**
 * Intrinsic size; -1 leaves a side without one.
 */
class SizeBuilder : AttributeBuilder {

    var width: Int = -1

    var height: Int = -1

    override fun build(drawable: GradientDrawable) {
        if (width != -1 || height != -1) drawable.setSize(width, height)
    }
}
