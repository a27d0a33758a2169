/*
 * Carries a TextView and its text as the event payload.
 */
package com.fenlenor.android.mvi.event

import android.widget.TextView

data class TextChangedEvent(
    val view: TextView,
    val text: CharSequence,
) : Event
