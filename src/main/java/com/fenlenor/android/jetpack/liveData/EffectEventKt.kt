/*
 * Observer helpers for LiveData that carries EffectEvent. Each one wraps the handler in an
 * Observer, registers it bound to a lifecycle or forever, and returns a Disposable whose action
 * removes that same observer. The handled flag lives on the shared event, so with the IfNotHandled
 * variants only the first observer runs for each event, and a redelivered event is skipped. The
 * Always variants run on every delivery and still mark the event as handled.
 */
package com.fenlenor.android.jetpack.liveData

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenlenor.android.Disposable

fun <T> LiveData<EffectEvent<T>>.observeIfNotHandled(
    owner: LifecycleOwner,
    handle: (T) -> Unit
): Disposable {
    val observer: Observer<EffectEvent<T>> = Observer { event ->
        event.handleIfNotHandled(handle)
    }
    observe(owner, observer)
    return Disposable.fromAction {
        removeObserver(observer)
    }
}

fun <T> LiveData<EffectEvent<T>>.observeForeverIfNotHandled(
    handle: (T) -> Unit
): Disposable {
    val observer: Observer<EffectEvent<T>> = Observer { event ->
        event.handleIfNotHandled(handle)
    }
    observeForever(observer)
    return Disposable.fromAction {
        removeObserver(observer)
    }
}

fun <T> LiveData<EffectEvent<T>>.observeAlways(
    owner: LifecycleOwner,
    handle: (T) -> Unit
): Disposable {
    val observer: Observer<EffectEvent<T>> = Observer { event ->
        event.handleAlways(handle)
    }
    observe(owner, observer)
    return Disposable.fromAction {
        removeObserver(observer)
    }
}

fun <T> LiveData<EffectEvent<T>>.observeForeverAlways(handle: (T) -> Unit): Disposable {
    val observer: Observer<EffectEvent<T>> = Observer { event ->
        event.handleAlways(handle)
    }
    observeForever(observer)
    return Disposable.fromAction {
        removeObserver(observer)
    }
}

/**
 * Assigns value directly, so it must run on the main thread; safeSetEffectEvent chooses between
 * set and post.
 */
fun <T> MutableLiveData<EffectEvent<T>>.setEffectEvent(content: T) {
    this.value = EffectEvent(content)
}

fun <T> MutableLiveData<EffectEvent<T>>.postEffectEvent(content: T) {
    this.postValue(EffectEvent(content))
}

fun <T> MutableLiveData<EffectEvent<T>>.safeSetEffectEvent(content: T) {
    this.safeSetValue(EffectEvent(content))
}
