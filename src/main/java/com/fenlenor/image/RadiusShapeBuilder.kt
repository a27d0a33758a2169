/*
 * Applies the base shape attributes and then the corner radii from radiusBuilder to the same
 * drawable.
 */
package com.fenlenor.image

import android.graphics.drawable.GradientDrawable

class RadiusShapeBuilder : ShapeBuilder() {

    val radiusBuilder = RadiusBuilder()

    override fun build(drawable: GradientDrawable) {
        super.build(drawable)
        radiusBuilder.build(drawable)
    }
}
