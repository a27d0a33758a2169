@file:JvmName("SingleFragmentActivityKt")

package com.fenlenor.android.fragment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Fills its parent and carries containerId, so fragment transactions can find it.
 */
internal fun createFragmentContainerView(ctx: Context, containerId: Int): View {
    return FrameLayout(ctx).apply {
        id = containerId
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
