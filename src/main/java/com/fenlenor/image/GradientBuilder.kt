/*
 * Collects gradient settings and writes them onto a GradientDrawable in build. Colors still at
 * Int.MAX_VALUE count as unset and are dropped, so the number of colors left decides between a
 * solid fill and a multi-color gradient.
 */
package com.fenlenor.image

import android.graphics.drawable.GradientDrawable

/**
 * @property gradientRadius 渐变半径(当type为RADIAL时)
 */
class GradientBuilder: AttributeBuilder{

    var type: GradientType = GradientType.LINEAR
    var orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.TOP_BOTTOM

    var centerX = 0.5F
    var centerY = 0.5F
    var centerColor = Int.MAX_VALUE
    var startColor = Int.MAX_VALUE
    var endColor = Int.MAX_VALUE
    var gradientRadius = Float.NaN

    override fun build(drawable: GradientDrawable) {
        drawable.gradientType = type.value
        drawable.setGradientCenter(centerX, centerY)
        gradientRadius.ifNotNaN {
            drawable.gradientRadius = gradientRadius
        }
        drawable.orientation = orientation

        // Example: with only startColor and endColor set, the array is [start, end] and becomes
        // the gradient colors. With one color set, setColor makes a solid fill. With none set,
        // neither branch runs and the drawable's colors stay untouched.
        intArrayOf(startColor, centerColor, endColor).filter { it != Int.MAX_VALUE }.toIntArray().run {
            when {
                this.size == 1 -> drawable.setColor(this[0])
                this.size >= 2 -> drawable.colors = this
            }
        }
    }
}
