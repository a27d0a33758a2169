/*
 * Receiver API for liveData: push values and register activity callbacks.
 */
package com.fenlenor.android.jetpack.liveData

interface LiveDataBuilder<T> {

    fun emit(value: T)

    fun invokeOnActive(handler: () -> Unit)

    fun invokeOnInactive(handler: () -> Unit)

}
