/*
 * Implements EventDispatcher by passing every member to one private EventDispatcherImpl, so
 * subclasses get event dispatching without holding that implementation themselves. Both postEvent
 * overloads turn their input into a Flow with toFlow and hand it to the delegate's
 * dispatchEventToProcessor. The processor and its coroutine scope live in the delegate and are set
 * through the setEventProcessor overloads or eventProcessorScope.
 */
package com.evmedex.im.view

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.fenlenor.android.mvi.event.Event
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.android.mvi.event.EventDispatcherImpl
import com.fenlenor.android.mvi.event.EventProcessor
import com.fenlenor.android.mvi.event.toFlow
import com.fenlenor.coroutines.safeOffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow

open class BaseWidget:EventDispatcher<Event> {

    /**
     * Holds all dispatcher state; every override below reads or writes this object rather than
     * keeping state of its own.
     */
    private val delegate = EventDispatcherImpl<Event>()

    fun postEvent(event: Event) {
        // awaitClose keeps the producer suspended after the single event is offered, until the
        // channel is closed.
        toFlow {
            safeOffer(event)
            awaitClose()
        }.dispatchEventToProcessor()
    }

    fun postEvent(block: suspend ProducerScope<Event>.() -> Unit){
        toFlow(block).dispatchEventToProcessor()
    }

    override fun dispatchEvent(event: Event) {
        delegate.dispatchEvent(event)
    }

    override fun EventDispatcher<Event>.dispatchEventToParent() {
        // with(delegate) brings the delegate's member extension into scope so it can be called on
        // the receiver dispatcher; the labelled this keeps that receiver rather than the delegate.
        with(delegate){
            this@dispatchEventToParent.dispatchEventToParent()
        }
    }

    override fun EventDispatcher<Event>.dispatchEventToParent(lifecycleOwner: LifecycleOwner) {
        with(delegate){
            this@dispatchEventToParent.dispatchEventToParent(lifecycleOwner)
        }
    }

    override fun Flow<Event>.dispatchEventToProcessor() {
        with(delegate){
            dispatchEventToProcessor()
        }
    }

    override var eventProcessorScope: CoroutineScope
        get() = delegate.eventProcessorScope
        set(value) {
            delegate.eventProcessorScope = value
        }

    override fun setEventProcessor(lifecycleOwner: LifecycleOwner,eventProcessor: EventProcessor<Event>) {
        delegate.setEventProcessor(lifecycleOwner,eventProcessor)
    }

    override fun <T> setEventProcessor(eventProcessor: T) where T : ViewModel, T : EventProcessor<Event> {
        delegate.setEventProcessor(eventProcessor)
    }

    override fun <T> setEventProcessor(eventProcessor: T) where T : EventProcessor<Event>, T : LifecycleOwner {
        delegate.setEventProcessor(eventProcessor)
    }

    override fun setEventProcessor(eventProcessorScope: CoroutineScope, eventProcessor: EventProcessor<Event>) {
        delegate.setEventProcessor(eventProcessorScope,eventProcessor)
    }
}
