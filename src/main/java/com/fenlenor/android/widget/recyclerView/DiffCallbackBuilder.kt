package com.fenlenor.android.widget.recyclerView

import androidx.recyclerview.widget.DiffUtil

/**
 * Builds the [DiffUtil.ItemCallback] of one data class; a comparison that is not given falls back to equals().
 */
@RecyclerViewMarker
class DiffCallbackBuilder<T : Any> {
    private var itemsTheSame: (oldData: T, newData: T) -> Boolean = { oldData, newData -> oldData == newData }
    private var contentsTheSame: (oldData: T, newData: T) -> Boolean = { oldData, newData -> oldData == newData }

    fun areItemsTheSame(body: (oldData: T, newData: T) -> Boolean) {
        itemsTheSame = body
    }

    fun areContentsTheSame(body: (oldData: T, newData: T) -> Boolean) {
        contentsTheSame = body
    }

    fun build(): DiffUtil.ItemCallback<T> = object : DiffUtil.ItemCallback<T>() {
        override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = itemsTheSame(oldItem, newItem)

        override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = contentsTheSame(oldItem, newItem)
    }
}
