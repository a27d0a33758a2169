/*
 * Holds one layer's id, drawable and insets. drawable runs its creator immediately, and an item
 * left without a drawable is skipped by LayerDrawableBuilder.
 */
package com.fenlenor.image

import android.graphics.drawable.Drawable

@DrawableDSL
class LayerItemBuilder {

    var id: Int = -1

    internal var drawable: Drawable? = null
    internal val insert = InsertBuilder()

    fun insert(init: InsertBuilder.() -> Unit) {
        insert.apply(init)
    }

    fun drawable(creator: () -> Drawable) {
        drawable = creator.invoke()
    }
}
