/*
 * Tracks whether the fragment is really shown to the user and reports each change to the
 * onVisibilityChanged hook and to registered listeners. Four delegated Boolean flags are updated
 * from the lifecycle, the pager hint, view attach state and pre-draw visibility. Each real change
 * of a flag calls checkFragmentVisibility, which combines the lifecycle and pager flags with
 * isVisible and notifies only when the result differs from the last reported value. It also fans
 * back presses out to child navigations, routes view creation to createView and reports new
 * arguments to onNewArguments.
 */
package com.fenlenor.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

open class BaseFragment : Fragment(), View.OnAttachStateChangeListener,
    ViewTreeObserver.OnPreDrawListener {

    private var parentFragmentNavigation: FragmentNavigation? = null

    fun setParentFragmentNavigation(fragmentNavigation: FragmentNavigation) {
        parentFragmentNavigation = fragmentNavigation
    }

    fun getParentFragmentNavigation(): FragmentNavigation? {
        return parentFragmentNavigation
    }

    fun requireParentFragmentNavigation(): FragmentNavigation {
        // Throws NullPointerException if setParentFragmentNavigation was never called.
        return parentFragmentNavigation!!
    }

    protected open fun getFragmentNavigation(): Array<FragmentNavigation> = emptyArray()

    open fun onBackPressed(): Boolean {
        var isIntercepted = false
        getFragmentNavigation().forEach {
            // it.onBackPressed() comes first so every navigation is asked even after one
            // intercepts; for results false, true, false all three run and true is returned, while
            // an empty array returns false.
            if (it.onBackPressed() || isIntercepted) {
                isIntercepted = true
            }
        }
        return isIntercepted
    }

    //<editor-fold desc="FragmentVisible">

    private val mVisibilityChangeListeners = ArrayList<OnFragmentVisibilityChangedListener>()

    fun addOnVisibilityChangedListener(onListener: OnFragmentVisibilityChangedListener) {
        synchronized(mVisibilityChangeListeners) {
            this.mVisibilityChangeListeners.add(onListener)
        }
    }

    fun removeOnVisibilityChangedListener(onListener: OnFragmentVisibilityChangedListener) {
        synchronized(mVisibilityChangeListeners) {
            this.mVisibilityChangeListeners.remove(onListener)
        }
    }

    /**
     * Stays false until the lifecycle observer sees the RESUMED state.
     */
    private var mFragmentVisible: Boolean by VisibilityPropertyObservable(false) {
        checkFragmentVisibility()
    }

    /**
     * Starts true so a fragment that never receives a pager hint is not held hidden.
     */
    private var mViewPagerTabVisible: Boolean by VisibilityPropertyObservable(true) {
        checkFragmentVisibility()
    }

    private var mViewVisible: Boolean by VisibilityPropertyObservable(false) {
        checkFragmentVisibility()
    }

    private var mViewAttach: Boolean by VisibilityPropertyObservable(false) {
        checkFragmentVisibility()
    }

    private class VisibilityPropertyObservable(
        initialValue: Boolean,
        private val body: () -> Unit
    ) : ObservableProperty<Boolean>(initialValue) {
        /**
         * Vetoing equal writes means the body runs only on a real change.
         */
        override fun beforeChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean): Boolean {
            return oldValue != newValue
        }

        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) body.invoke()
        }
    }

    @CallSuper
    open fun onVisibilityChanged(visible: Boolean, isFirstVisible: Boolean) {
    }

    /**
     * Together these make the first check always notify, remember the last reported visibility,
     * and allow isFirstVisible to be true only once.
     */
    private val isFirstVisibleCheck = AtomicBoolean(true)
    private val mVisibility = AtomicBoolean(false)
    private val mIsFirstVisible = AtomicBoolean(true)
    internal fun checkFragmentVisibility() {
        // After destruction no hook or listener is notified.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }
        val visible = mViewPagerTabVisible && mFragmentVisible && isVisible
        val isFirstUncompare = isFirstVisibleCheck.compareAndSet(true, false)
        // The first check always notifies, even when the visibility did not change.
        val compared = if (isFirstUncompare) {
            // Succeeds only when the stored value differs, so stored false with visible true flips
            // and notifies, but true with true does not; on the first call the result is ignored,
            // yet the value is still stored.
            mVisibility.compareAndSet(!visible, visible)
            true
        } else {
            mVisibility.compareAndSet(!visible, visible)
        }
        if (compared) {
            // Because of &&, a hidden notification leaves mIsFirstVisible untouched, so the first
            // visible one still reports true.
            onVisibilityChanged(visible, visible && mIsFirstVisible.compareAndSet(true, false))
            // Listeners are called while the list's lock is held.
            synchronized(mVisibilityChangeListeners) {
                this.mVisibilityChangeListeners.forEach {
                    it.onFragmentVisibilityChanged(visible)
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="ArgumentsObserver" >
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // Called after super so the arguments getter already returns the new bundle.
        onNewArguments(args)
    }

    open fun onNewArguments(args: Bundle?) {}
    //</editor-fold>

    //<editor-fold desc="LifecycleObserver">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Runs on every lifecycle event; true only while at least RESUMED, and repeated
                // values are filtered by the delegate.
                mFragmentVisible = source.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            }
        })
    }
    //</editor-fold>

    //<editor-fold desc="ViewPagerTabObserver">
    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        mViewPagerTabVisible = isVisibleToUser
    }
    //</editor-fold>

    //<editor-fold desc="ViewStateObserver">
    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Final so subclasses supply their view through createView, which does not receive
        // savedInstanceState.
        return createView(inflater, container)
    }

    open fun createView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.addOnAttachStateChangeListener(this)
        view.viewTreeObserver.addOnPreDrawListener(this)
        // The view may already be attached, in which case the attach callback will not fire, so
        // the current state is read here.
        mViewAttach = view.isAttachedToWindow
    }

    override fun onViewAttachedToWindow(v: View) {
        mViewAttach = true
    }

    override fun onViewDetachedFromWindow(v: View) {
        mViewAttach = false
        // Detaching unregisters both callbacks and drops every visibility listener, so listeners
        // must be added again for a new view.
        v.removeOnAttachStateChangeListener(this)
        v.viewTreeObserver.removeOnPreDrawListener(this)
        synchronized(mVisibilityChangeListeners) {
            this.mVisibilityChangeListeners.clear()
        }
    }

    override fun onPreDraw(): Boolean {
        // Runs before each frame; returning true lets the draw proceed.
        mViewVisible = view?.visibility == View.VISIBLE
        return true
    }
    //</editor-fold>
}
