/*
 * Sets corner rounding on a GradientDrawable: one shared radius, with optional per-corner
 * overrides that switch the drawable to its eight-value cornerRadii array.
 */
package com.fenlenor.image

import android.graphics.drawable.GradientDrawable

class RadiusBuilder : AttributeBuilder {

    var radius: Float = 0f

    var topLeftRadius: Float = Float.NaN

    var topRightRadius: Float = Float.NaN

    var bottomLeftRadius: Float = Float.NaN

    var bottomRightRadius: Float = Float.NaN

    override fun build(drawable: GradientDrawable) {
        // Eight entries hold an x and a y radius for each corner, in the order top-left,
        // top-right, bottom-right, bottom-left, and all of them start at the shared radius.
        val radii = FloatArray(8)
        radii[0] = radius
        radii[1] = radius
        radii[2] = radius
        radii[3] = radius
        radii[4] = radius
        radii[5] = radius
        radii[6] = radius
        radii[7] = radius
        // For example, radius 8 with topLeftRadius 16 gives [16,16,8,8,8,8,8,8]; when no corner
        // block runs, the single cornerRadius is used instead.
        var useCornerRadii = false
        topLeftRadius ifNotNaN {
            radii[0] = topLeftRadius
            radii[1] = topLeftRadius
            useCornerRadii = true
        }
        topRightRadius ifNotNaN {
            radii[2] = topRightRadius
            radii[3] = topRightRadius
            useCornerRadii = true
        }
        bottomRightRadius ifNotNaN {
            radii[4] = bottomRightRadius
            radii[5] = bottomRightRadius
            useCornerRadii = true
        }
        bottomLeftRadius ifNotNaN {
            radii[6] = bottomLeftRadius
            radii[7] = bottomLeftRadius
            useCornerRadii = true
        }
        if (useCornerRadii) {
            drawable.cornerRadii = radii
        } else {
            drawable.cornerRadius = radius
        }
    }
}
