/*
 * Keeps a list of fragments in one container, newest first, and shows only the head. show() picks
 * or creates a fragment by launch mode, moves it to the front, resumes it, and hides every other
 * tracked fragment capped at CREATED. replace() swaps the whole container for one fragment and
 * resets the list. Each fragment that gets added gets an observer that drops it from the list on
 * destroy and, in stack mode, resumes the next one when the head goes. onBackPressed() asks the
 * head first, then removes it, which triggers that observer.
 */
package com.fenlenor.android.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.fenlenor.router.Router
import java.util.LinkedList

class FragmentNavigation(private val fragmentManager: FragmentManager, private val containerID: Int) {
    /**
     * Index 0 is the visible fragment; order is most recently shown first.
     */
    private val childFragments = LinkedList<Fragment>()

    /**
     * When false, back presses never pop and a destroyed head does not bring the next fragment
     * back.
     */
    private var isStackMode = true

    fun isStackMode(stackMode: Boolean) {
        this.isStackMode = stackMode
    }

    private fun getOrCreateFragment(
        fragmentCreator: () -> Fragment,
        argCreator: () -> Bundle?,
        tag: String,
        launchMode: LaunchMode
    ): Fragment {
        // standard always builds a new fragment; singleTop reuses only the head, and only if its
        // tag matches; singleInstance reuses any tracked fragment with the tag, wherever it sits.
        // For example, with list [B, A], showing A as singleInstance returns the existing A.
        val fragment = when (launchMode) {
            LaunchMode.standard -> fragmentCreator()
            LaunchMode.singleTop -> {
                val fragment = childFragments.firstOrNull()
                if (fragment != null && fragment.tag == tag) {
                    fragment
                } else {
                    fragmentCreator()
                }
            }
            LaunchMode.singleInstance -> {
                childFragments.firstOrNull {
                    it.tag == tag
                } ?: fragmentCreator()
            }
        }
        // Also runs for reused fragments, so new arguments are merged into the ones they already
        // hold.
        setArgument(fragment, argCreator)
        return fragment
    }

    private fun setArgument(fragment: Fragment, argCreator: () -> Bundle?) {
        // A null Bundle leaves arguments untouched. Otherwise the new keys are merged into the
        // existing Bundle, overwriting equal keys, or the new Bundle is used as is when there was
        // none.
        argCreator()?.let {
            (fragment.arguments ?: it).apply {
                if (this !== it) {
                    putAll(it)
                }
            }.apply {
                fragment.arguments = this
            }
        }
    }

    private fun fragmentDestroyMonitor(fragment: Fragment) {
        // Added once per fragment, when show() first adds it or replace() installs it.
        fragment.lifecycle.addObserver(LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // In stack mode, bring the next fragment back when the top one goes away
                if (isStackMode && childFragments.first == fragment && childFragments.size > 1) {
                    // Runs before the removal below, so index 1 is the fragment just under the
                    // destroyed head.
                    val nextFragment = childFragments[1]
                    fragmentManager.beginTransaction().show(nextFragment)
                        .setMaxLifecycle(nextFragment, Lifecycle.State.RESUMED)
                        .commitAllowingStateLoss()
                }
                childFragments.remove(fragment)
            }
        })
    }

    fun show(
        clazz: Class<out Fragment>,
        fragmentCreator: () -> Fragment = { clazz.newInstance() },
        argCreator: () -> Bundle? = { null },
        tag: String = clazz.name,
        launchMode: LaunchMode = LaunchMode.singleInstance
    ) {
        val fragment = getOrCreateFragment(fragmentCreator, argCreator, tag, launchMode)
        val transaction = fragmentManager.beginTransaction()
        // A reused fragment is already in the manager, so it is only moved to the front, not added
        // or observed again.
        if (childFragments.contains(fragment)) {
            childFragments.remove(fragment)
        } else {
            transaction.add(containerID, fragment, tag)
            fragmentDestroyMonitor(fragment)
        }
        if (fragment is BaseFragment) {
            fragment.setParentFragmentNavigation(this)
        }
        childFragments.addFirst(fragment)
        transaction.show(fragment)
        // Only the new head is resumed; every other tracked fragment is hidden and held at CREATED
        // so it is not started.
        for (f in childFragments) {
            if (f == fragment) {
                transaction.show(f).setMaxLifecycle(f, Lifecycle.State.RESUMED)
            } else {
                transaction.hide(f).setMaxLifecycle(f, Lifecycle.State.CREATED)
            }
        }
        // Committed synchronously so the fragment is attached before the caller continues.
        transaction.commitNowAllowingStateLoss()
    }

    inline fun <reified F : Fragment> show(
        noinline fragmentCreator: () -> F,
        noinline argCreator: () -> Bundle? = { null },
        tag: String = F::class.java.name,
        launchMode: LaunchMode = LaunchMode.singleInstance
    ) {
        show(F::class.java, fragmentCreator, argCreator, tag, launchMode)
    }

    /**
     * The default tag drops the query, so "detail?id=3" gives "detail" and singleInstance reuses
     * one fragment for any id. Returns false, showing nothing, when the routed class is not a
     * Fragment.
     */
    fun show(route: String, tag: String = route.substringBeforeLast('?'), launchMode: LaunchMode = LaunchMode.singleInstance): Boolean {
        val nav = Router.on(route)
        if (Fragment::class.java.isAssignableFrom(nav.clazz)) {
            show<Fragment>(fragmentCreator = { nav.clazz.newInstance() as Fragment }, argCreator = { nav.bundle }, tag = tag, launchMode = launchMode)
            return true
        }
        return false
    }

    fun replace(
        clazz: Class<out Fragment>,
        fragmentCreator: () -> Fragment = { clazz.newInstance() },
        argCreator: () -> Bundle? = { null },
        tag: String = clazz.name
    ) {
        // Always a new fragment; launch modes play no part here.
        val fragment = fragmentCreator()
        setArgument(fragment, argCreator)
        if (fragment is BaseFragment) {
            fragment.setParentFragmentNavigation(this)
        }
        fragmentDestroyMonitor(fragment)
        // The commit is asynchronous, so the list is cleared before the old fragments are
        // destroyed, and their observers find nothing to bring back.
        fragmentManager.beginTransaction()
            .replace(containerID, fragment, tag)
            .show(fragment)
            .setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            .commitAllowingStateLoss()
        childFragments.clear()
        childFragments.addFirst(fragment)
    }

    inline fun <reified F : Fragment> replace(
        noinline fragmentCreator: () -> F,
        noinline argCreator: () -> Bundle? = { null },
        tag: String = F::class.java.name
    ) {
        replace(F::class.java, fragmentCreator, argCreator, tag)
    }

    fun replace(route: String, tag: String = route.substringBeforeLast('?')): Boolean {
        val nav = Router.on(route)
        if (Fragment::class.java.isAssignableFrom(nav.clazz)) {
            replace<Fragment>(fragmentCreator = { nav.clazz.newInstance() as Fragment }, argCreator = { nav.bundle }, tag = tag)
            return true
        }
        return false
    }

    /**
     * True when the head consumed the press or was popped; false leaves it to the caller.
     */
    fun onBackPressed(): Boolean {
        if (childFragments.isEmpty()) {
            return false
        }
        val topFragment = childFragments.first()
        if (topFragment is BaseFragment && topFragment.onBackPressed()) {
            return true
        }
        if (isStackMode && childFragments.size > 1) {
            // Only removes the head; the list is updated and the next fragment resumed later by
            // the ON_DESTROY observer.
            fragmentManager.beginTransaction()
                .remove(topFragment)
                .commitAllowingStateLoss()
            return true
        }
        return false
    }

    enum class LaunchMode {
        standard, singleTop, singleInstance
    }
}
