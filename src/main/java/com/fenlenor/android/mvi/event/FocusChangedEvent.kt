/*
 * Carries a view together with a flag for whether it is focused.
 */
package com.fenlenor.android.mvi.event

import android.view.View

data class FocusChangedEvent(
    val view: View,
    val focused: Boolean,
) : Event
