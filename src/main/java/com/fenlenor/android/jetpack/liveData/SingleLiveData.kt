/*
 * A MutableLiveData that allows only one observer (observe throws if one is already registered)
 * and replays buffered values to it. setValue appends to a cache, and the wrapper registered with
 * the superclass ignores its argument, delivers each cached value to the real observer, then
 * clears the cache.
 */
package com.fenlenor.android.jetpack.liveData

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class SingleLiveData<T>(private val force: Boolean = true) : MutableLiveData<T>() {

    /**
     * When force is true, every value set since the last delivery is kept; otherwise only the
     * latest is kept.
     */
    private val mValueCache: MutableList<T> = mutableListOf()

    private var observerSource: Observer<in T>? = null

    private val observerWrapper: Observer<in T> = Observer {
        if (mValueCache.isNotEmpty()) {
            for (cache in mValueCache) {
                observerSource?.onChanged(cache)
            }
            mValueCache.clear()
        }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasObservers()) {
            error("Multiple observers registered but only one will be notified of changes.")
        }
        observerSource = observer
        super.observe(owner, observerWrapper)
    }

    override fun observeForever(observer: Observer<in T>) {
        if (hasObservers()) {
            error("Multiple observers registered but only one will be notified of changes.")
        }
        observerSource = observer
        super.observeForever(observerWrapper)
    }

    /**
     * Accepts either the caller's observer or the wrapper; any other observer is ignored.
     */
    override fun removeObserver(observer: Observer<in T>) {
        if (observer == observerSource || observer == observerWrapper) {
            super.removeObserver(observerWrapper)
            observerSource = null
        }
    }

    override fun setValue(value: T) {
        if (!force) {
            mValueCache.clear()
        }
        mValueCache.add(value)
        super.setValue(value)
    }

}
