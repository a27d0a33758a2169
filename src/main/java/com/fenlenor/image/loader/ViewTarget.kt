/*
 * Adapts a view to Target while holding it only weakly. Once the view is collected, lookups return
 * null and ready drawables are silently dropped. Subclasses receive the live view as an argument.
 */
package com.fenlenor.image.loader

import android.view.View

import java.lang.ref.WeakReference

abstract class ViewTarget<V: View>(private val viewRef:WeakReference<V>) : Target {

    constructor(view:V) : this(WeakReference(view))

    final override fun getCurrentDrawable(): ImageLoaderDrawableWrapper? {
        return viewRef.get()?.let { getCurrentDrawable(it) }
    }

    final override fun onReady(drawable: ImageLoaderDrawableWrapper) {
        viewRef.get()?.let { onReady(it, drawable) }
    }

    abstract fun onReady(view:V, drawable: ImageLoaderDrawableWrapper)

    abstract fun getCurrentDrawable(view:V): ImageLoaderDrawableWrapper?
}
