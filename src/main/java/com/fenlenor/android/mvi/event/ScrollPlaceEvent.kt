/*
 * Pairs a RecyclerView with two flags, scrollToTop and scrollToBottom.
 */
package com.fenlenor.android.mvi.event

import androidx.recyclerview.widget.RecyclerView

data class ScrollPlaceEvent(
    val view: RecyclerView,
    val scrollToTop: Boolean,
    val scrollToBottom: Boolean,
) : Event
