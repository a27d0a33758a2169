/*
 * Gives a single view a Lifecycle based on whether it is attached to a window and visible,
 * re-evaluated before each draw through a pre-draw listener. Attached and visible gives RESUMED,
 * and attached but not visible gives CREATED. A view that is detached after having been attached,
 * or that has been garbage-collected, gives DESTROYED, and at that point the listener removes
 * itself.
 */
package com.fenlenor.android.jetpack.lifecycle

import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.fenlenor.util.ViewUtil
import java.lang.ref.WeakReference

class ViewLifecycleOwner(view: View) :
    LifecycleOwner,
    ViewTreeObserver.OnPreDrawListener {

    /**
     * Held weakly so the owner does not keep the view alive.
     */
    private val viewRef = WeakReference(view)
    private val mLifecycleRegistry = LifecycleRegistry(this)
    /**
     * The tree observer seen while the view was attached. Removal uses this one because the view's
     * own observer may differ once it is detached.
     */
    private var attachedObserver: ViewTreeObserver? = null

    init {
        mLifecycleRegistry.currentState = Lifecycle.State.INITIALIZED
        view.viewTreeObserver.addOnPreDrawListener(this)

    }

    override val lifecycle: Lifecycle
        get() = mLifecycleRegistry

    override fun onPreDraw(): Boolean {
        val lifecycleState = getViewLifecycleState()
        mLifecycleRegistry.currentState = lifecycleState
        if (lifecycleState == Lifecycle.State.DESTROYED) {
            attachedObserver?.takeIf { it.isAlive }?.removeOnPreDrawListener(this)
            attachedObserver = null
        }
        // Returning true lets the draw go ahead.
        return true
    }

    private fun getViewLifecycleState(): Lifecycle.State {
        val view = viewRef.get() ?: return Lifecycle.State.DESTROYED

        val state = mLifecycleRegistry.currentState
        return if (ViewCompat.isAttachedToWindow(view)) {
            attachedObserver = view.viewTreeObserver
            if (ViewUtil.isViewVisibility(view)) {
                Lifecycle.State.RESUMED
            } else {
                Lifecycle.State.CREATED
            }
        } else {
            // Before the first attached pass the owner stays INITIALIZED, so a view that has not
            // yet been attached is not reported as destroyed.
            if (state == Lifecycle.State.INITIALIZED) {
                Lifecycle.State.INITIALIZED
            } else {
                Lifecycle.State.DESTROYED
            }
        }
    }
}
