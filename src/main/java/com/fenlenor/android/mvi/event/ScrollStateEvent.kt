/*
 * Pairs a RecyclerView with an integer scroll state value.
 */
package com.fenlenor.android.mvi.event

import androidx.recyclerview.widget.RecyclerView

data class ScrollStateEvent(
    val view: RecyclerView,
    val state: Int,
) : Event
