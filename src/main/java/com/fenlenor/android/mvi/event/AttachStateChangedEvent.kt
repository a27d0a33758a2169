/*
 * Event pairing a view with its attached flag.
 */
package com.fenlenor.android.mvi.event

import android.view.View

data class AttachStateChangedEvent(val view: View, val attached: Boolean) : Event
