/*
 * Applies a stroke with the set width and dash to a GradientDrawable, colored by colorStateList
 * when present, otherwise by color.
 */
package com.fenlenor.image

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable

class StrokeBuilder : AttributeBuilder {

    var width: Int = 0

    var color: Int = 0

    var colorStateList: ColorStateList? = null

    var dashWidth: Float = 0f

    var dashGap: Float = 0f

    override fun build(drawable: GradientDrawable) {
        // Copied to a local so the null check smart-casts the mutable property.
        val colorStateList = this.colorStateList
        if (colorStateList != null) {
            drawable.setStroke(width, colorStateList, dashWidth, dashGap)
            return
        }
        drawable.setStroke(width, color, dashWidth, dashGap)
    }
}
