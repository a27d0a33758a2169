package com.fenlenor.image

import android.graphics.drawable.GradientDrawable

import com.fenlenor.util.Reflect

class RingShapeBuilder : ShapeBuilder() {

    /**
     * Gets or sets if should use the current level to represent it.
     */
    var useLevel = false

    /**
     * Radius of the inner circle. The value -1 means not set, then innerRadiusRatio is used.
     */
    var innerRadius: Int = -1

    /**
     * Ratio for the inner radius, used when innerRadius is not set.
     */
    var innerRadiusRatio = 3f

    /**
     * Thickness of the ring. The value -1 means not set, then thicknessRatio is used.
     */
    var thickness: Int = -1

    /**
     * Ratio for the thickness, used when thickness is not set.
     */
    var thicknessRatio: Float = 9.0f

    override fun build(drawable: GradientDrawable) {
        super.build(drawable)
        // Ring sizes are written by field name into the drawable's internal state. An explicit
        // size (>= 0) wins, otherwise the ratio is written.
        val gradientStateRef = Reflect.on(drawable).field("mGradientState")
        if (innerRadius >= 0) {
            gradientStateRef.field("mInnerRadius", innerRadius)
        } else {
            gradientStateRef.field("mInnerRadiusRatio", innerRadiusRatio)
        }
        if (thickness >= 0) {
            gradientStateRef.field("mThickness", thickness)
        } else {
            gradientStateRef.field("mThicknessRatio", thicknessRatio)
        }
        // Applied after the ring fields, so it comes last on the same drawable.
        drawable.useLevel = useLevel
    }
}
