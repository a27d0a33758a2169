/*
 * Wraps a view and the raw MotionEvent delivered to it.
 */
package com.fenlenor.android.mvi.event

import android.view.MotionEvent
import android.view.View

data class TouchEvent(
    val view: View,
    val event: MotionEvent,
) : Event
