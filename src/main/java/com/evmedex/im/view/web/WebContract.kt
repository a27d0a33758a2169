/*
 * Defines the web screen's MVI contract: mutable url and title state, plus empty event and effect
 * types.
 */
package com.evmedex.im.view.web

import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.Event

interface WebContract {
    data class State(
        var url: String = "",
        var title: String = "",
    )

    interface ViewEvent : Event
    interface ViewEffect : Effect
}
