/*
 * Event pairing a compound button with its checked flag.
 */
package com.fenlenor.android.mvi.event

import android.widget.CompoundButton

data class CheckedChangeEvent(val view: CompoundButton, val checked: Boolean) : Event
