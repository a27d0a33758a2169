/*
 * Ties a Disposable to an Android Lifecycle so that it is disposed on ON_DESTROY, or at once if
 * the lifecycle is already destroyed. A handle that is already disposed is returned untouched, and
 * the owner overload delegates to the Lifecycle one.
 */
@file:JvmName("DisposableKt")

package com.fenlenor.android

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

fun Disposable.bindLifecycle(lifecycle: Lifecycle): Disposable {
    if (this.isDisposed())
        return this

    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
        dispose()
        return this
    }

    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            dispose()
        }
    }

    lifecycle.addObserver(observer)

    return this
}


fun Disposable.bindLifecycle(lifecycleOwner: LifecycleOwner): Disposable {
    return this.bindLifecycle(lifecycleOwner.lifecycle)
}
