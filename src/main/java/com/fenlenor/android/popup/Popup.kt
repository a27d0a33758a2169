/*
 * Wraps a PopupWindow in a fluent builder that places a subclass-supplied view on screen relative
 * to an anchor view. Setters only record size, cap, gravity and offset settings. On first use show
 * creates the content view, turns the anchor's screen location and the content's measured size
 * into coordinates, and either shows or updates the window. Because the content has no size before
 * its first layout, show also adds a pre-draw listener that repositions the window once sizes
 * exist, and dismissal removes it.
 */
package com.fenlenor.android.popup

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import com.fenlenor.android.Disposable
import com.fenlenor.image.colorDrawable
import com.fenlenor.util.PhoneUtil
import kotlin.math.min
import kotlin.math.roundToInt

abstract class Popup {

    /**
     * Starts at WRAP_CONTENT in both dimensions; the dismiss listener routes every dismissal,
     * including outside touches, through onDismiss.
     */
    private val popupWindow = PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        setBackgroundDrawable(colorDrawable(Color.TRANSPARENT))
        isTouchable = true
        isOutsideTouchable = true
        isFocusable = true

        setOnDismissListener { onDismiss() }
    }

    /**
     * Caps are applied only when the window is updated, in show while already showing and in the
     * pre-draw listener; the initial showAtLocation does not use them.
     */
    private var maxWidth = Int.MAX_VALUE
    private var maxHeight = Int.MAX_VALUE

    fun width(width: Int) = apply {
        popupWindow.width = width
    }

    fun height(height: Int) = apply {
        popupWindow.height = height
    }

    fun size(width: Int, height: Int) = apply {
        popupWindow.width = width
        popupWindow.height = height
    }

    fun widthMatchParent() = width(ViewGroup.LayoutParams.MATCH_PARENT)

    fun heightMatchParent() = height(ViewGroup.LayoutParams.MATCH_PARENT)

    fun widthWrapContent() = width(ViewGroup.LayoutParams.WRAP_CONTENT)

    fun heightWrapContent() = height(ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * If PhoneUtil.screenWidth() returns 1080, p 0.5 gives 540 px; exactly 1 uses MATCH_PARENT
     * instead of a pixel value.
     */
    fun widthPercentage(p: Float): Popup {
        if (p == 1f) {
            return widthMatchParent()
        }
        return width((PhoneUtil.screenWidth() * p).roundToInt())
    }


    fun heightPercentage(p: Float): Popup {
        if (p == 1f) {
            return heightMatchParent()
        }
        return height((PhoneUtil.screenHeight() * p).roundToInt())
    }

    fun maxWidth(max: Int) = apply {
        maxWidth = max
    }

    fun maxHeight(max: Int) = apply {
        maxHeight = max
    }

    fun maxSize(maxW: Int, maxH: Int) = apply {
        maxWidth = maxW
        maxHeight = maxH
    }

    fun maxWidthPercentage(p: Float) = apply {
        maxWidth = (PhoneUtil.screenWidth() * p).roundToInt()
    }

    fun maxHeightPercentage(p: Float) = apply {
        maxHeight = (PhoneUtil.screenHeight() * p).roundToInt()
    }

    fun isTouchOutsideCancelable(cancelable: Boolean): Popup {
        popupWindow.isOutsideTouchable = cancelable
        return this
    }

    fun touchOutsideView(touchOutside: Boolean): Popup {
        popupWindow.isFocusable = !touchOutside
        return this
    }

    fun animation(@StyleRes resId: Int): Popup {
        popupWindow.animationStyle = resId
        return this
    }

    private var gravity = PopupGravity.CENTER
    private var xOffset = 0
    private var yOffset = 0//相对于anchorView

    fun gravity(gravity: PopupGravity): Popup {
        this.gravity = gravity
        return this
    }

    fun xOffset(offset: Int): Popup {
        this.xOffset = offset
        return this
    }

    fun yOffset(offset: Int): Popup {
        this.yOffset = offset
        return this
    }

    fun offset(x: Int, y: Int): Popup {
        this.xOffset = x
        this.yOffset = y
        return this
    }

    /**
     * Yields screen coordinates for showAtLocation with NO_GRAVITY and stays at (0,0) when no
     * content view is set.
     */
    private fun calcPopupOffset(anchor: View) = Point().apply {
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)

        val popupView = popupWindow.contentView ?: return@apply
        // offsets only apply once the content view has been measured
        x = location[0] + if (popupView.width <= 0) 0 else {
            // Order matters: CENTER_HORIZONTAL is LEFT or RIGHT, so it must be tested before LEFT,
            // which CENTER would also match. With the anchor at x 100, width 200, and a popup
            // width of 80, centering gives 100 + 60 = 160, RIGHT gives 300 and LEFT gives 20, all
            // before xOffset.
            when {
                gravity.isDefine(PopupGravity.CENTER_HORIZONTAL) -> (anchor.width - popupView.width) / 2
                gravity.isDefine(PopupGravity.LEFT) -> -popupView.width
                gravity.isDefine(PopupGravity.RIGHT) -> anchor.width
                gravity.isDefine(PopupGravity.ALIGN_LEFT) -> 0
                gravity.isDefine(PopupGravity.ALIGN_RIGHT) -> anchor.width - popupView.width
                else -> (anchor.width - popupView.width) / 2
            } + xOffset
        }
        y = location[1] + if (popupView.height <= 0) 0 else {
            when {
                // TOP places the popup fully above the anchor, BOTTOM just below it, and the ALIGN
                // values flush with the anchor's matching edge.
                gravity.isDefine(PopupGravity.CENTER_VERTICAL) -> (anchor.height - popupView.height) / 2
                gravity.isDefine(PopupGravity.TOP) -> -popupView.height
                gravity.isDefine(PopupGravity.BOTTOM) -> anchor.height
                gravity.isDefine(PopupGravity.ALIGN_TOP) -> 0
                gravity.isDefine(PopupGravity.ALIGN_BOTTOM) -> anchor.height - popupView.height

                else -> (anchor.height - popupView.height) / 2
            } + yOffset
        }
    }


    private var dismissListener: (() -> Unit)? = null
    fun dismissListener(block: () -> Unit) = apply {
        this.dismissListener = block
    }

    /**
     * The callback is cleared after running, so each registered listener fires at most once; an
     * override that skips super leaves the pre-draw listener attached.
     */
    protected open fun onDismiss() {
        dismissListener?.invoke()
        dismissListener = null

        mOnPreDrawDisposable?.dispose()
        mOnPreDrawDisposable = null
    }


    fun dismiss() {
        popupWindow.dismiss()
    }


    private var mOnPreDrawDisposable: Disposable? = null
    fun show(anchor: View) {
        // The content view is created once and reused by later shows.
        val popupView = popupWindow.contentView ?: createView(anchor.context).apply {
            this@Popup.popupWindow.contentView = this
        }
        updatePopupWindowWhenContentViewSizeChanged(popupView, anchor)

        val point = calcPopupOffset(anchor)
        // A window that is already visible is moved and resized in place; otherwise onStart runs
        // right before showing.
        if (popupWindow.isShowing) {
            popupWindow.update(point.x, point.y, min(maxWidth, popupView.width), min(maxHeight, popupView.height))
        } else {
            onStart()
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, point.x, point.y)
        }
    }

    private fun updatePopupWindowWhenContentViewSizeChanged(popupView: View, anchor: View) {
        // Drops the listener from an earlier show, so only one is ever attached.
        mOnPreDrawDisposable?.dispose()
        val listener = ViewTreeObserver.OnPreDrawListener {
            if (popupView.width > 0 && popupView.height > 0) {
                val newWidth = min(maxWidth, popupView.width)
                val newHeight = min(maxHeight, popupView.height)
                // Only width is compared. While popupWindow.width is still WRAP_CONTENT (-2), the
                // first measured pass therefore always updates. The listener then removes itself
                // and returns false to cancel drawing this frame at the old position.
                if (newWidth != popupWindow.width) {
                    val point = calcPopupOffset(anchor)
                    popupWindow.update(point.x, point.y, newWidth, newHeight)
                    mOnPreDrawDisposable?.dispose()
                    mOnPreDrawDisposable = null
                    return@OnPreDrawListener false
                }
            }
            true
        }
        popupView.viewTreeObserver.addOnPreDrawListener(listener)
        mOnPreDrawDisposable = Disposable.fromAction {
            popupView.viewTreeObserver.removeOnPreDrawListener(listener)
        }
    }

    fun show(activity: Activity) {
        // Anchors on the activity's content root, so gravity positions the popup relative to the
        // whole content area.
        show(activity.findViewById<View>(android.R.id.content))
    }

    fun show(fragment: Fragment) {
        // Does nothing when the fragment has no view yet.
        fragment.view?.let { show(it) }
    }

    abstract fun createView(context: Context): View

    /**
     * Hook called just before each showAtLocation, not when a visible window is updated.
     */
    protected open fun onStart() = Unit

}
