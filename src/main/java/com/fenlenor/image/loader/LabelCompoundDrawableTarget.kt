/*
 * Puts a loaded drawable into one compound drawable slot of a LabelView, chosen by a direction
 * constant, and reads back the drawable in that slot. Directions map to getCompoundDrawables
 * indices 0 to 3 as left, top, right and bottom; any other value makes reads return null and
 * writes do nothing.
 */
package com.fenlenor.image.loader

import com.fenlenor.android.widget.LabelView

open class LabelCompoundDrawableTarget(labelView: LabelView, private val direction: Int) :
    ViewTarget<LabelView>(labelView) {

    override fun getCurrentDrawable(view: LabelView): ImageLoaderDrawableWrapper? {
        val drawable = when (direction) {
            DIRECTION_LEFT -> view.getCompoundDrawables()[0]
            DIRECTION_TOP -> view.getCompoundDrawables()[1]
            DIRECTION_RIGHT -> view.getCompoundDrawables()[2]
            DIRECTION_BOTTOM -> view.getCompoundDrawables()[3]
            else -> null
        }
        // A slot holding a drawable that is not an ImageLoaderDrawableWrapper also yields null.
        return drawable as? ImageLoaderDrawableWrapper
    }

    override fun onReady(view: LabelView, drawable: ImageLoaderDrawableWrapper) {
        // The current drawables are read first because the setter takes all four slots, so the
        // three slots not chosen are written back unchanged.
        val drawables = view.getCompoundDrawables()
        when (direction) {
            DIRECTION_LEFT -> view.setCompoundDrawables(
                drawable,
                drawables[1],
                drawables[2],
                drawables[3]
            )
            DIRECTION_TOP -> view.setCompoundDrawables(
                drawables[0],
                drawable,
                drawables[2],
                drawables[3]
            )
            DIRECTION_RIGHT -> view.setCompoundDrawables(
                drawables[0],
                drawables[1],
                drawable,
                drawables[3]
            )
            DIRECTION_BOTTOM -> view.setCompoundDrawables(
                drawables[0],
                drawables[1],
                drawables[2],
                drawable
            )
            else -> {}
        }
    }

    /**
     * Each value equals its array index, so DIRECTION_RIGHT = 2 selects drawables[2].
     */
    companion object {
        const val DIRECTION_LEFT = 0
        const val DIRECTION_TOP = 1
        const val DIRECTION_RIGHT = 2
        const val DIRECTION_BOTTOM = 3
    }
}
