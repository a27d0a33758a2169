/*
 * Base for popups that fill the screen. Subclasses supply the content view, and the Builder sets
 * that view's size, gravity and backdrop. The constructor observes the context's lifecycle when
 * the context is a LifecycleOwner, then builds the window at once. show attaches it centered on
 * the top activity and then calls refreshData. Touch handling on the backdrop lets a tap outside
 * the content close it.
 */
package com.fenlenor.android.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.fenlenor.extensions.isOutsideTheView
import com.fenlenor.extensions.withTopActivitySync
import com.fenlenor.util.PhoneUtil

import kotlin.math.roundToInt

import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.frameLayout

/**
 * 说明:	popupWindow 基类
 */
abstract class BasePopupWindow protected constructor(builder: Builder, val context: Context) : PopupWindow(), LifecycleObserver, View.OnTouchListener {

    private var contentView: View? = null

    private var builder: Builder = builder

    /**
     * This runs inside the base constructor, so createContentView is called before any subclass
     * property initializers have run.
     */
    init {
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
        onCreate(this.builder)
        update()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun onDestroy() {
        dismiss()
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
    }

    protected fun onCreate(builder: Builder) {

        isClippingEnabled = false

        // The wrapper fills the whole window, so the background color covers the screen. The
        // subclass view inside it takes the Builder's width, height and gravity.
        val view: View = context.frameLayout {
            this@BasePopupWindow.contentView = createContentView(builder).apply {

                layoutParams = FrameLayout.LayoutParams(builder.width, builder.height).apply {
                    gravity = builder.gravity
                }
            }
        }
        view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(view)

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        // A focusable popup receives key events, so the back key closes it only when isCancelable
        // is set.
        isFocusable = builder.isCancelable
        isOutsideTouchable = builder.isTouchOutsideCancelable
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

        setBackgroundDrawable(ColorDrawable(if (builder.isTransparent) Color.TRANSPARENT else builder.backgroundColor))

        // A zero spec is MeasureSpec UNSPECIFIED, so the content is measured at its natural size.
        getContentView().measure(0, 0)

        // The window itself is match-parent both ways, so tap-outside dismissal is done by onTouch
        // on the wrapper.
        if (builder.isTouchOutsideCancelable) getContentView().setOnTouchListener(this)
    }

    /**
     * The receiver is the wrapper FrameLayout. The returned view then gets new FrameLayout params
     * from the Builder, replacing any params set inside.
     */
    abstract fun _FrameLayout.createContentView(builder: Builder): View

    fun show() {

        // Calling show on a visible popup skips attaching but still runs refreshData.
        if (!isShowing)
            withTopActivitySync {
                it.window?.let { window ->
                    showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                }
            }

        refreshData(builder)
    }

    /**
     * Empty here; it runs after every show call.
     */
    protected fun refreshData(builder: Builder) {}

    override fun onTouch(v: View?, event: MotionEvent): Boolean {

        // Every touch on the wrapper is consumed, and only the release point decides. A press that
        // starts inside and ends outside therefore still dismisses.
        if (event.action == MotionEvent.ACTION_UP && contentView?.isOutsideTheView(event) == true) dismiss()

        return true
    }

    /**
     * onCreate reads these settings during construction, so later changes do not restyle an
     * existing window.
     */
    class Builder constructor() {

        var width: Int = ViewGroup.LayoutParams.WRAP_CONTENT
        var height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
        var gravity: Int = Gravity.CENTER
        var isCancelable = false
        var isTransparent = false
        var isTouchOutsideCancelable = false
        var backgroundColor = Color.parseColor("#66000000")

        fun setWidth(width: Int) = apply { this.width = width }

        fun setHeight(height: Int) = apply { this.height = height }

        fun setGravity(gravity: Int) = apply { this.gravity = gravity }

        fun isCancelable(isCancelable: Boolean) = apply { this.isCancelable = isCancelable }

        fun isTransparent(isTransparent: Boolean) = apply { this.isTransparent = isTransparent }

        fun isTouchOutsideCancelable(isTouchOutsideCancelable: Boolean) = apply { this.isTouchOutsideCancelable = isTouchOutsideCancelable }

        fun setBackgroundColor(backgroundColor: Int) = apply { this.backgroundColor = backgroundColor }

        /**
         * Example: p = 0.8 on a 1080-pixel-wide screen gives 864. Exactly 1f becomes MATCH_PARENT
         * rather than a pixel width.
         */
        fun widthPercentage(p: Float) = apply {

            // pop 比percentWidth 和 percentHeight 范围在0到1之间
            this.width = if (p == 1f) ViewGroup.LayoutParams.MATCH_PARENT else (p * PhoneUtil.screenWidth()).roundToInt()
        }

        /**
         * Same mapping against the screen height, e.g. 0.5 on 1920 gives 960.
         */
        fun heightPercentage(p: Float) = apply {

            this.height = if (p == 1f) ViewGroup.LayoutParams.MATCH_PARENT else (p * PhoneUtil.screenHeight()).roundToInt()
        }
    }
}
