/*
 * Gives each view one cached lifecycle owner. The cache is a weak-keyed map, so a collected view
 * loses its entry, and an entry is also evicted once its owner reaches DESTROYED.
 */
@file:JvmName("ViewLifecycleOwnerKt")

package com.fenlenor.android.jetpack.lifecycle

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Keyed weakly on the view, and each value refers to its view only through a WeakReference.
 */
private val mLifecycleOwnerCache = WeakHashMap<View, LifecycleOwner>()

val View.viewLifecycleOwner: LifecycleOwner
    get() {
        var lifecycleOwner = mLifecycleOwnerCache[this]
        if (lifecycleOwner == null) {
            lifecycleOwner = ViewLifecycleOwner(this)
            mLifecycleOwnerCache[this] = lifecycleOwner
            // One observer per owner. On ON_DESTROY the entry is removed, so a later
            // read builds a fresh owner.
            val viewRef = WeakReference(this)
            // The observer captures the view weakly; a strong capture inside the cached value
            // would keep its own WeakHashMap key reachable, and the entry would never clear.
            lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    viewRef.get()?.let { mLifecycleOwnerCache.remove(it) }
                }
            })
        }
        return lifecycleOwner
    }
