/*
 * A handle that releases something once, with a shared already-disposed instance and a factory
 * that wraps an action. ActionDisposable is its own AtomicBoolean flag, so compareAndSet lets
 * exactly one dispose call, even across threads, run the action.
 */
package com.fenlenor.android

import java.util.concurrent.atomic.AtomicBoolean

interface Disposable {
    fun dispose()

    fun isDisposed(): Boolean

    companion object {
        val disposed: Disposable = object : Disposable {
            override fun dispose() = Unit
            override fun isDisposed(): Boolean = true
        }
        fun fromAction(action: () -> Unit): Disposable {
            return ActionDisposable(action)
        }
        private class ActionDisposable(
            private val action: () -> Unit
        ) : AtomicBoolean(false), Disposable {
            override fun dispose() {
                if (compareAndSet(false, true)) {
                    action.invoke()
                }
            }
            override fun isDisposed(): Boolean = get()
        }
    }
}
