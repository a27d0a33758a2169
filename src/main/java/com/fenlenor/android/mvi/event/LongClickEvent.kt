/*
 * Wraps the view that was long-pressed as an event.
 */
package com.fenlenor.android.mvi.event

import android.view.View

data class LongClickEvent(
    val view: View,
) : Event
