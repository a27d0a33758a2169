@file:JvmName("SingleFragmentActivityKt")

package com.fenlenor.android.fragment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager

/**
 * Fills its parent and carries containerId, so fragment transactions can find it.
 */
internal fun createFragmentContainerView(ctx: Context, containerId: Int): View {
    return FrameLayout(ctx).apply {
        id = containerId
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}

/**
 * Fragments restored from a previous instance sit in that instance's container id, which the new
 * layout lacks, and fragmentNavigation does not track them; they are removed so that showFragment()
 * builds the stack again. Fragments without a container (dialogs, headless) stay.
 */
internal fun FragmentManager.removeRestoredFragments() {
    val restored = fragments.filter { it.id != 0 }
    if (restored.isNotEmpty()) {
        beginTransaction().apply { restored.forEach { remove(it) } }.commitNowAllowingStateLoss()
    }
}
