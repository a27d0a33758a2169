package com.fenlenor.android.widget.recyclerView

import android.content.Context
import android.view.View

/**
 * The item view of one data class in a [ComponentAdapter]: built once per view holder, then rendered
 * for each item it shows.
 */
interface ComponentView<T> {
    fun onCreateView(ctx: Context): View

    fun render(position: Int, state: T)
}
