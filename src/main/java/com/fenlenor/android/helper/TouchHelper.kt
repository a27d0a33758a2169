/*
 * Enlarges the area in which a view receives touches by registering TouchDelegates on its parent.
 * The expand methods post to the view so its hit rectangle is read after layout, grow that
 * rectangle, and pass it to addTouchDelegate. That method posts again to the parent and installs a
 * CustomTouchDelegate that holds several delegates, because a parent has only one touchDelegate
 * slot. A delegate that is already there but is not a CustomTouchDelegate is moved into the new
 * list.
 */
package com.fenlenor.android.helper

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import com.fenlenor.extensions.dp2px
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock

object TouchHelper {

    /**
     * The recommended minimum touch size, 48dp converted to pixels once, when the object is first
     * used.
     */
    private val bestTouchSize: Int = 48.dp2px()

    fun addTouchDelegate(view: View, bounds: Rect) {
        // A view whose parent is not a View gets no delegate, and the call does nothing.
        val parent: View = view.parent as? View ?: return
        parent.post {
            val touchDelegate = TouchDelegate(bounds, view)
            val currentDelegate = parent.touchDelegate
            // New bounds are appended to the custom delegate already installed, instead of
            // wrapping it in another one.
            if (currentDelegate is CustomTouchDelegate) {
                currentDelegate.addTouchDelegate(touchDelegate)
            } else { // 原来已经存在一个或没有
                // CustomTouchDelegate gives its superclass an empty Rect, so only its list decides
                // which touches are handled.
                val customDelegate = CustomTouchDelegate(view)
                if (currentDelegate != null) {
                    customDelegate.addTouchDelegate(currentDelegate)
                }
                customDelegate.addTouchDelegate(touchDelegate)
                parent.touchDelegate = customDelegate
            }
        }
    }

    /**
     * 扩展视图的触摸范围。
     * @param view 需要扩展触摸范围的 View。
     * @param left 向左扩展的像素值。
     * @param top 向上扩展的像素值。
     * @param right 向右扩展的像素值。
     * @param bottom 向下扩展的像素值。
     */
    fun expandTouchDelegate(
        view: View,
        left: Int = 0,
        top: Int = 0,
        right: Int = 0,
        bottom: Int = 0
    ) {
        // All-zero insets would only repeat the view's current hit rect, so no delegate is added.
        val needsExpand = left != 0 || top != 0 || right != 0 || bottom != 0
        if (!needsExpand) {  // 检查是否需要扩展
            return
        }
        // Posting waits for layout, so getHitRect returns real bounds in the parent's coordinates.
        view.post {
            val rect = Rect()
            view.getHitRect(rect)
            // Left and top are subtracted so that positive values grow outward. For example, a hit
            // rect of (100,100,140,140) with left 8 becomes (92,100,140,140). Negative values
            // shrink it.
            rect.left -= left
            rect.top -= top
            rect.right += right
            rect.bottom += bottom
            addTouchDelegate(view, rect)
        }
    }

    /**
     * 在水平和垂直方向上扩展视图的触摸范围。
     * @param view 需要扩展触摸范围的 View。
     * @param horizontal 水平方向上扩展的像素值。
     * @param vertical 垂直方向上扩展的像素值。
     */
    fun expandTouchDelegate(view: View, horizontal: Int = 0, vertical: Int = 0) {
        // Uses horizontal for both left and right, and vertical for both top and bottom.
        expandTouchDelegate(view, horizontal, vertical, horizontal, vertical)
    }

    /**
     * 自动扩展视图的触摸范围至推荐的最小触摸尺寸。
     * @param view 需要扩展触摸范围的 View。
     */
    fun expandTouchDelegate(view: View) {
        view.post {
            val rect = Rect().also {
                view.getHitRect(it)
            }
            // Half the shortfall goes on each side. When 48dp is 144px, a view 100px wide gets
            // 22px on each side. Integer division drops an odd pixel, so a view 101px wide gets
            // 21px on each side and ends up 143px wide.
            val horizontalPadding = (bestTouchSize - rect.width()) / 2
            val verticalPadding = (bestTouchSize - rect.height()) / 2
            // A direction already at or above the target size is left unchanged. If neither
            // direction is short, no delegate is added.
            if (horizontalPadding > 0) {
                rect.left -= horizontalPadding
                rect.right += horizontalPadding
            }
            if (verticalPadding > 0) {
                rect.top -= verticalPadding
                rect.bottom += verticalPadding
            }
            if (horizontalPadding > 0 || verticalPadding > 0) {
                addTouchDelegate(view, rect)
            }
        }
    }

    /**
     * Passes each touch to its delegates in the order they were added and stops at the first one
     * that consumes it.
     */
    class CustomTouchDelegate(view: View) : TouchDelegate(Rect(), view) {
        /**
         * The read/write lock keeps additions from changing the list while onTouchEvent is
         * iterating it.
         */
        private val mLock: ReadWriteLock = ReentrantReadWriteLock()
        private val mTouchDelegateList = ArrayList<TouchDelegate>()
        fun addTouchDelegate(touchDelegate: TouchDelegate) {
            mLock.writeLock().lock()
            try {
                mTouchDelegateList.add(touchDelegate)
            } finally {
                mLock.writeLock().unlock()
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            var result = false
            mLock.readLock().lock()
            try {
                if (!mTouchDelegateList.isEmpty()) {
                    for (td in mTouchDelegateList) {
                        // The first delegate to return true wins, and the later ones never see
                        // that event.
                        if (td.onTouchEvent(event)) {
                            result = true
                            break
                        }
                    }
                }
            } finally {
                mLock.readLock().unlock()
            }
            return result
        }
    }
}
