/*
 * A MutableLiveData that is also its own LiveDataBuilder: emit sets values through safeSetValue,
 * and handlers added with invokeOnActive or invokeOnInactive run in the order they were added
 * whenever the data becomes active or inactive.
 */
package com.fenlenor.android.jetpack.liveData

import androidx.lifecycle.MutableLiveData

class CustomLiveData<T> : MutableLiveData<T>(), LiveDataBuilder<T> {

    private val mOnActiveHandlerList: MutableList<() -> Unit> = mutableListOf()

    private val mOnInactiveHandlerList: MutableList<() -> Unit> = mutableListOf()

    override fun onActive() {
        super.onActive()
        for (handler in mOnActiveHandlerList) {
            handler.invoke()
        }
    }

    /**
     * Handlers run before super.onInactive here, while in onActive they run after super.onActive.
     */
    override fun onInactive() {
        for (handler in mOnInactiveHandlerList) {
            handler.invoke()
        }
        super.onInactive()
    }

    override fun emit(value: T) {
        safeSetValue(value)
    }

    override fun invokeOnActive(handler: () -> Unit) {
        mOnActiveHandlerList.add(handler)
    }

    override fun invokeOnInactive(handler: () -> Unit) {
        mOnInactiveHandlerList.add(handler)
    }

}
