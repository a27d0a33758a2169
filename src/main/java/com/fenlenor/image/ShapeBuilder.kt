/*
 * Applies the stroke, size, padding and gradient settings to a GradientDrawable through its nested
 * builders, then applies the fill color.
 */
package com.fenlenor.image

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable

open class ShapeBuilder : AttributeBuilder {

    var colorStateList: ColorStateList? = null
    /**
     * Int.MAX_VALUE marks the color as unset; colorStateList, when not null, takes precedence over
     * it.
     */
    var color: Int = Int.MAX_VALUE
    val stroke: StrokeBuilder = StrokeBuilder()
    val size: SizeBuilder = SizeBuilder()
    val padding: PaddingBuilder = PaddingBuilder()
    val gradient: GradientBuilder = GradientBuilder()

    override fun build(drawable: GradientDrawable) {
        stroke.build(drawable)
        size.build(drawable)
        padding.build(drawable)
        gradient.build(drawable)
        if (colorStateList != null) {
            drawable.setColor(colorStateList)
        } else if (color != Int.MAX_VALUE) {
            drawable.setColor(color)
        }
    }
}
