/*
 * Hit-tests and visibility checks for Android views: finding the deepest visible view under a raw
 * touch point, and deciding whether a view overlaps its parent and every ancestor up to the
 * content frame. A small pool of two-int arrays serves the window-location lookups in isInBounds.
 */
package com.fenlenor.util

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat

object ViewUtil {
    private val outLocationPools = Pools.SynchronizedPool<IntArray>(3, { IntArray(2) }, {
        it[0] = 0;it[1] = 0
    })

    /**
     * 判断触摸点是否在view内
     */
    @JvmStatic
    fun isTouchView(view: View, ev: MotionEvent): Boolean {
        val touchRect = Rect()
        view.getGlobalVisibleRect(touchRect)
        // Only the visible, clipped part of the view counts, and the raw touch coordinates are
        // truncated to whole pixels.
        return touchRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    /**
     * 查找触摸的View
     */
    @JvmStatic
    fun getTouchView(view: View, ev: MotionEvent): View? {
        // Visible children are tried first, in index order, so the first child subtree containing
        // the point wins over the group itself.
        if (view is ViewGroup) {
            view.children.filter { it.visibility == View.VISIBLE }.forEach {
                val touchView = getTouchView(it, ev)
                if (touchView != null) return touchView
            }
        }
        if (isTouchView(view, ev)) return view
        return null
    }

    /**
     * 判断一个view是否在另一个view内
     */
    fun isInBounds(view: View, targetView: View): Boolean {
        // One array serves both lookups, so the target's values are copied out before it is
        // overwritten.
        val loc = outLocationPools.acquire()
        targetView.getLocationInWindow(loc)
        val targetLeft = loc[0]
        val targetTop = loc[1]
        val targetRight = targetLeft + targetView.width
        val targetBottom = targetTop + targetView.height

        view.getLocationInWindow(loc)
        val viewLeft = loc[0]
        val viewTop = loc[1]
        val viewRight = viewLeft + view.width
        val viewBottom = viewTop + view.height

        outLocationPools.release(loc)

        // Strict comparisons test overlap, not containment: with a target spanning 0 to 100 and a
        // view spanning 100 to 150, 100 < 100 fails, so touching edges count as outside.
        return viewLeft < targetRight && viewRight > targetLeft && viewTop < targetBottom && viewBottom > targetTop
    }

    /**
     * 判断一个view是否在parent内
     */
    fun isInParentBounds(view: View): Boolean {
        // A view whose parent is absent or not a View yields false.
        val parent = view.parent as? View ?: return false
        return isInBounds(view, parent)
    }

    /**
     * 判断view是否可见，递归判断其祖先是否可见
     */
    fun isViewVisibility(view: View): Boolean {
        if (!ViewCompat.isAttachedToWindow(view)) return false
        if (view.visibility != View.VISIBLE) return false
        if (view.height <= 0 || view.width <= 0) return false

        val parent = view.parent as? View ?: return false
        // The content frame ends the recursion; its own ancestors are not checked.
        if (parent.id == android.R.id.content) return isInBounds(
            view,
            parent
        )

        return if (!isViewVisibility(parent)) false else isInBounds(
            view,
            parent
        )
    }
}
