/*
 * Receives events; as a fun interface, it can be implemented by a lambda.
 */
package com.fenlenor.android.mvi.event

fun interface EventProcessor<EVENT : Event> {
    fun processEvent(event: EVENT)
}
