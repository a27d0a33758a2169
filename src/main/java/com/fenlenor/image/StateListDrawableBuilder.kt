/*
 * Collects drawable and state-set pairs from DSL calls and builds a StateListDrawable whose bounds
 * fit its largest item.
 */
package com.fenlenor.image

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

@DrawableDSL
class StateListDrawableBuilder() {

    /**
     * Items are kept in call order, and the StateListDrawable picks the first item whose set
     * matches, so normal's empty set, which matches any state, belongs last.
     */
    private val itemList = mutableListOf<Pair<Drawable, IntArray>>()

    fun state(drawable: Drawable, stateSetInit: StateSetBuilder.() -> Unit) {
        // The block sets flags on a fresh StateSetBuilder, and its build gives the int array
        // stored with the drawable.
        itemList.add(drawable to StateSetBuilder().apply(stateSetInit).build())
    }

    fun normal(drawable: Drawable) {
        itemList.add(drawable to StateSetBuilder.normal)
    }

    fun normal(drawableInit: () -> Drawable) {
        normal(drawableInit())
    }

    fun pressed(drawable: Drawable) {
        itemList.add(drawable to StateSetBuilder.pressed)
    }

    fun pressed(drawableInit: () -> Drawable) {
        pressed(drawableInit())
    }

    fun checked(drawable: Drawable) {
        itemList.add(drawable to StateSetBuilder.checked)
    }

    fun checked(drawableInit: () -> Drawable) {
        checked(drawableInit())
    }

    fun selected(drawable: Drawable) {
        itemList.add(drawable to StateSetBuilder.selected)
    }

    fun selected(drawableInit: () -> Drawable) {
        selected(drawableInit())
    }

    /**
     * Границы — максимум из собственных размеров всех добавленных картинок.
     */
    fun build(): StateListDrawable {
        val stateListDrawable = StateListDrawable()
        var width = 0
        var height = 0
        itemList.forEach {
            val drawable = it.first
            stateListDrawable.addState(it.second, drawable)
            // A drawable without an intrinsic size reports -1, which the max with 0 ignores; for
            // example, 24x24 and 32x16 give bounds of 32x24.
            width = maxOf(width, drawable.intrinsicWidth)
            height = maxOf(height, drawable.intrinsicHeight)
        }
        stateListDrawable.setBounds(0, 0, width, height)
        return stateListDrawable
    }
}
