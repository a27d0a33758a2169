package com.fenlenor.image

import android.graphics.drawable.GradientDrawable

class PaddingBuilder : AttributeBuilder {

    var left: Int = 0

    var top: Int = 0

    var right: Int = 0

    var bottom: Int = 0

    fun setAll(padding: Int) {
        left = padding
        top = padding
        right = padding
        bottom = padding
    }

    /**
     * Only a padding that was set is written, because a drawable with padding replaces the padding
     * of the view it is the background of.
     */
    override fun build(drawable: GradientDrawable) {
        if (left != 0 || top != 0 || right != 0 || bottom != 0) drawable.setPadding(left, top, right, bottom)
    }
}
