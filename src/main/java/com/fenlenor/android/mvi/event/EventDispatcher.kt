/*
 * Routes events of type EVENT to a processor bound to a coroutine scope. Implementers supply
 * dispatchEvent, eventProcessorScope and the two-argument setEventProcessor. The other overloads
 * only pick a scope, either a ViewModel's viewModelScope or a LifecycleOwner's lifecycleScope, and
 * pass it on. dispatchEventToParent chains a child dispatcher to this one, and
 * dispatchEventToProcessor feeds a Flow into dispatchEvent.
 */
package com.fenlenor.android.mvi.event

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

/**
 * 事件分发器.
 */
interface EventDispatcher<EVENT : Event> {

    /**
     * 事件分发.
     */
    fun dispatchEvent(event: EVENT)

    /**
     * 在接收者的 eventProcessorScope 中为其设置事件处理器, 事件交给父分发器的 dispatchEvent.
     *
     * @see setEventProcessor
     */
    fun EventDispatcher<EVENT>.dispatchEventToParent() {
        setEventProcessor(eventProcessorScope, object : EventProcessor<EVENT> {
            override fun processEvent(event: EVENT) {
                // this@EventDispatcher is the outer dispatcher, while the unqualified calls above
                // resolve to the child receiver, so events go from child to parent.
                this@EventDispatcher.dispatchEvent(event)
            }
        })
    }

    /**
     * 以 lifecycleOwner 为接收者设置事件处理器, 事件交给父分发器的 dispatchEvent.
     *
     * @see setEventProcessor
     */
    fun EventDispatcher<EVENT>.dispatchEventToParent(lifecycleOwner: LifecycleOwner) {
        setEventProcessor(lifecycleOwner, object : EventProcessor<EVENT> {
            override fun processEvent(event: EVENT) {
                this@EventDispatcher.dispatchEvent(event)
            }
        })
    }

    /**
     * 在主线程中收集 [Flow] 并分发.
     */
    fun Flow<EVENT>.dispatchEventToProcessor() {
        // The launched job is not kept, so collection ends only when eventProcessorScope is
        // cancelled.
        eventProcessorScope.launch(Dispatchers.Main) {
            collect { dispatchEvent(it) }
        }
    }

    /**
     * 事件的作用域.
     */
    var eventProcessorScope: CoroutineScope

    /**
     * 设置事件处理器.
     */
    fun <T> setEventProcessor(eventProcessor: T)
            where T : ViewModel, T : EventProcessor<EVENT> {
        setEventProcessor(eventProcessor.viewModelScope, eventProcessor)
    }

    /**
     * 设置事件处理器.
     */
    fun setEventProcessor(lifecycleOwner: LifecycleOwner, eventProcessor: EventProcessor<EVENT>) {
        setEventProcessor(lifecycleOwner.lifecycleScope, eventProcessor)
    }

    /**
     * 设置事件处理器.
     */
    fun <T> setEventProcessor(eventProcessor: T)
            where T : EventProcessor<EVENT>, T : LifecycleOwner {
        // The processor serves as its own LifecycleOwner and reaches the lifecycleScope overload.
        setEventProcessor(eventProcessor, eventProcessor)
    }

    fun setEventProcessor(
        eventProcessorScope: CoroutineScope,
        eventProcessor: EventProcessor<EVENT>,
    )
}
