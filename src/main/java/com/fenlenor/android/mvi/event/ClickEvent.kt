/*
 * Event carrying only the view that was clicked.
 */
package com.fenlenor.android.mvi.event

import android.view.View

data class ClickEvent(val view: View) : Event
