/*
 * Toast-like banner built on a PopupWindow: a full-width text view shown at the top of the top
 * activity, just below the status bar. It uses BasePopupWindow.Builder only as a settings holder.
 * In init it fixes top gravity, full width and both cancel flags, then builds the window. setText
 * updates the single text view, and show attaches the window only once. When the context is a
 * LifecycleOwner, its destruction dismisses the popup.
 */
package com.fenlenor.android.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.fenlenor.android.widget.customTextView
import com.fenlenor.extensions.dp2px
import com.fenlenor.extensions.withTopActivitySync
import com.fenlenor.util.PhoneUtil

import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.textColor

/**
 * 说明:	使用popup 实现toast 功能
 */
class MyToast(val context: Context) : PopupWindow(), LifecycleObserver {
    private var contentView: TextView? = null

    private val builder: BasePopupWindow.Builder = BasePopupWindow.Builder()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        dismiss()
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
    }

    /**
     * The Builder values must be set before onCreate reads them.
     */
    init {

        builder.gravity = Gravity.TOP
        builder.width = ViewGroup.LayoutParams.MATCH_PARENT
        builder.isCancelable = true
        builder.isTouchOutsideCancelable = true

        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
        onCreate(builder)
        update()
    }

    protected fun onCreate(builder: BasePopupWindow.Builder) {

        isClippingEnabled = false


        val view: View = context.frameLayout {
            this@MyToast.contentView = customTextView {
                val verticalPadding = 24.dp2px()
                val horizontalPadding = 16.dp2px()
                setTextSize(14f)
                textColor = Color.WHITE
                setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            }
        }
        // Unlike BasePopupWindow, this window is sized by the Builder: full width and wrap-content
        // height.
        view.layoutParams = FrameLayout.LayoutParams(builder.width, builder.height)
        setContentView(view)

        setWidth(builder.width)
        setHeight(builder.height)
        // With a background drawable set, these flags let the back key and taps outside the banner
        // dismiss it.
        isFocusable = builder.isCancelable
        isOutsideTouchable = builder.isTouchOutsideCancelable
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

        setBackgroundDrawable(ColorDrawable(if (builder.isTransparent) Color.TRANSPARENT else builder.backgroundColor))

        getContentView().measure(0, 0)

    }

    fun setText(text: CharSequence) {

        // Works before or after show, because the text view exists from construction.
        contentView?.text = text
    }

    /**
     * Returns this for chaining, and does nothing when the popup is already showing.
     */
    fun show() = apply {

        if (!isShowing)
            withTopActivitySync { activity ->

                activity.window?.let { window ->

                    showAtLocation(window.decorView, builder.gravity, 0, PhoneUtil.getStatusBarHeight(activity))
                }
            }
    }
}
