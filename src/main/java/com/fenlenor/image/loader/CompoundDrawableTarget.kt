/*
 * Puts a loaded image into one side of a TextView's compound drawables, chosen by the direction
 * constant, and reads back whatever sits in that side. The other three sides are preserved when
 * the image is set.
 */
package com.fenlenor.image.loader

import android.widget.TextView

open class CompoundDrawableTarget(txtView: TextView, private val direction: Int) :
    ViewTarget<TextView>(txtView) {
    override fun getCurrentDrawable(view: TextView): ImageLoaderDrawableWrapper? {
        // compoundDrawables is ordered left, top, right, bottom, so each direction constant equals
        // its array index; any other direction value gives null, and the cast also gives null for
        // a drawable that is not a wrapper.
        val drawable = when (direction) {
            DIRECTION_LEFT -> {
                view.compoundDrawables[0]
            }
            DIRECTION_TOP -> {
                view.compoundDrawables[1]
            }
            DIRECTION_RIGHT -> {
                view.compoundDrawables[2]
            }
            DIRECTION_BOTTOM -> {
                view.compoundDrawables[3]
            }
            else -> {
                null
            }
        }
        return drawable as? ImageLoaderDrawableWrapper
    }

    override fun onReady(view: TextView, drawable: ImageLoaderDrawableWrapper) {
        // setCompoundDrawables replaces all four sides at once, so the current array is read first
        // and the untouched sides are passed back unchanged. It uses each drawable's existing
        // bounds rather than intrinsic size. An unknown direction does nothing.
        val drawables = view.compoundDrawables
        when (direction) {
            DIRECTION_LEFT -> {
                view.setCompoundDrawables(drawable, drawables[1], drawables[2], drawables[3])
            }
            DIRECTION_TOP -> {
                view.setCompoundDrawables(drawables[0], drawable, drawables[2], drawables[3])
            }
            DIRECTION_RIGHT -> {
                view.setCompoundDrawables(drawables[0], drawables[1], drawable, drawables[3])
            }
            DIRECTION_BOTTOM -> {
                view.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawable)
            }
        }
    }


    /**
     * Each value is also the index into compoundDrawables used above.
     */
    companion object {
        const val DIRECTION_LEFT = 0
        const val DIRECTION_TOP = 1
        const val DIRECTION_RIGHT = 2
        const val DIRECTION_BOTTOM = 3
    }
}
