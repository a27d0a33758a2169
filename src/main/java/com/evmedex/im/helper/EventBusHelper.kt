/*
 * Wraps the default greenrobot EventBus for registering subscribers and for posting,
 * sticky-posting and clearing EventMessage events.
 */
package com.evmedex.im.helper

import org.greenrobot.eventbus.EventBus

object EventBusHelper {
    fun register(subscriber: Any) {
        EventBus.getDefault().register(subscriber)
    }

    fun unRegister(subscriber: Any) {
        EventBus.getDefault().apply {
            // Only subscribers that are currently registered are passed to unregister.
            if (isRegistered(subscriber)) {
                unregister(subscriber)
            }
        }
    }

    fun post(event: EventMessage) {
        EventBus.getDefault().post(event)
    }

    fun postSticky(event: EventMessage) {
        // A sticky event is kept and delivered to subscribers that register later, until it is
        // removed.
        EventBus.getDefault().postSticky(event)
    }

    fun removeStickyEvent(eventType: Class<*>) {
        // Removes the sticky event by class, so passing EventMessage clears any sticky
        // EventMessage posted here.
        EventBus.getDefault().removeStickyEvent(eventType)
    }

    fun removeAllStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents()
    }

}
