package com.fenlenor.image

import android.graphics.drawable.GradientDrawable

/**
 * A part of a shape's settings that is written to the drawable by [build].
 */
interface AttributeBuilder {
    fun build(drawable: GradientDrawable)
}
