/*
 * Records a view's new and previous scroll offsets on both axes.
 */
package com.fenlenor.android.mvi.event

import android.view.View

data class ScrollEvent(
    val view: View,
    val scrollX: Int,
    val scrollY: Int,
    val oldScrollX: Int,
    val oldScrollY: Int,
) : Event
