/*
 * Detaches itself from a LifecycleOwner once that owner reaches ON_DESTROY, ignoring all other
 * events.
 */
package com.fenlenor.android.renderer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Renderer相关的LifecycleOwner观察者
 */
internal class RendererCreateObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            source.lifecycle.removeObserver(this)
        }
    }
}
