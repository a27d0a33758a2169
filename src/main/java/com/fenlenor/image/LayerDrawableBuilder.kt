/*
 * DSL builder that gathers layer items and shared padding. build then creates a LayerDrawable from
 * the items that have a drawable, in the order item was called.
 */
package com.fenlenor.image

import android.graphics.drawable.LayerDrawable

@DrawableDSL
class LayerDrawableBuilder{

    private val layerList = mutableListOf<LayerItemBuilder>()
    private val padding = PaddingBuilder()

    fun item(init: LayerItemBuilder.() -> Unit) {
        layerList += LayerItemBuilder().apply(init)
    }

    fun padding(init: PaddingBuilder.() -> Unit) {
        padding.apply(init)
    }

    fun build(): LayerDrawable {
        val list = layerList.filter { it.drawable != null }
        LayerDrawable(
            list.mapNotNull { it.drawable }.toTypedArray()
        ).apply {
            setPadding(padding.left,padding.top,padding.right,padding.bottom)
            // Items without a drawable were filtered out first, so each index matches its layer in
            // the LayerDrawable.
            list.forEachIndexed { index, builder ->
                setLayerInset(index, builder.insert.left,builder.insert.top,builder.insert.right,builder.insert.bottom)
                setId(index, builder.id)
            }
        }.run { return this }
    }
}
