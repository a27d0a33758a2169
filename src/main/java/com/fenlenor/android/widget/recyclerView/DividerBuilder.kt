/*
 * Holds divider settings, and build adds a DividerItemDecoration to a RecyclerView only when size
 * is above zero.
 */
package com.fenlenor.android.widget.recyclerView

import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import com.fenlenor.android.widget.recyclerView.itemDecoration.DividerItemDecoration
import com.fenlenor.image.colorDrawable

@RecyclerViewMarker
class DividerBuilder {
    var size: Int = 0

    var color: Int = 0
    set(value) {
        field = value
        drawable = colorDrawable(field)
    }

    var drawable: Drawable = colorDrawable(color)
    var isFull: Boolean = false

    fun build(recyclerView: RecyclerView) {
        if (size > 0) {
            val itemDecoration = DividerItemDecoration()
            itemDecoration.setDividerSize(size).setDividerDrawable(drawable).isDividerFull(isFull)

            recyclerView.addItemDecoration(itemDecoration)
        }
    }
}
