/*
 * Forwards each dispatched event synchronously to the most recently registered processor, and
 * keeps the coroutine scope supplied alongside it.
 */
package com.fenlenor.android.mvi.event

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

class EventDispatcherImpl<EVENT : Event> : EventDispatcher<EVENT> {

    override var eventProcessorScope: CoroutineScope = GlobalScope
    private var _eventProcessor: EventProcessor<EVENT>? = null

    override fun setEventProcessor(
        eventProcessorScope: CoroutineScope,
        eventProcessor: EventProcessor<EVENT>,
    ) {
        this.eventProcessorScope = eventProcessorScope
        this._eventProcessor = eventProcessor
    }

    override fun dispatchEvent(event: EVENT) {
        // Until setEventProcessor runs, the processor is null, so earlier events are discarded.
        _eventProcessor?.processEvent(event)
    }
}
