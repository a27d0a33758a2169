/*
 * Base for full-screen dialogs that place subclass-built content inside a frame filling the whole
 * screen, configured through a Builder. When the context is a LifecycleOwner, construction
 * registers the dialog on the host's lifecycle, so the host's destroy event dismisses it. onCreate
 * asks the subclass for its content view and sizes and positions it from the Builder. It then
 * stretches the window over the screen with the Builder's background color and applies the cancel
 * flags.
 */
package com.evmedex.im.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.fenlenor.util.PhoneUtil
import com.evmedex.im.Constants
import com.evmedex.im.R
import kotlin.math.roundToInt
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.frameLayout

abstract class BaseDialog protected constructor(context: Context,
                                                val builder: Builder,
                                                themeResId: Int = R.style.DialogTheme_Base) : Dialog(context, themeResId), LifecycleObserver {

    /**
     * Null when the context is not a LifecycleOwner; such dialogs are never dismissed
     * automatically when their host is destroyed.
     */
    private val hostLifecycle: Lifecycle? = (context as? LifecycleOwner)?.lifecycle

    init {
        hostLifecycle?.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun onDestroy() {
        // Dismissing keeps the dialog window from outliving the destroyed host, and removing the
        // observer drops the lifecycle's reference to this dialog.
        dismiss()
        hostLifecycle?.removeObserver(this)
    }

    /**
     * Called from onCreate with the root frame as receiver; any layout params the subclass sets on
     * the returned view are replaced by the Builder's size and gravity.
     */
    abstract fun _FrameLayout.createContentView(builder: Builder): View

    private var contentView: View? = null

    class Builder @JvmOverloads constructor(var width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
                                            var height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        var gravity = Gravity.CENTER
        var animationStyle: Int? = null
        var isCancelable = false
        var isTouchOutsideCancelable = false
        var isTransparent = false
        var backgroundColor = Constants.Color.TRANSLUCENT

        fun gravity(gravity: Int) = apply { this.gravity = gravity }
        fun setAnimation(animationStyle: Int?) = apply { this.animationStyle = animationStyle }
        fun cancelable(cancelable: Boolean) = apply { isCancelable = cancelable }
        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean) = apply { isTouchOutsideCancelable = canceledOnTouchOutside }
        fun width(width: Int) = apply { this.width = width }
        fun height(height: Int) = apply { this.height = height }
        fun isTransparent(isTransparent: Boolean) = apply { this.isTransparent = isTransparent }
        fun backgroundColor(backgroundColor: Int) = apply { this.backgroundColor = backgroundColor }

        fun widthPercentage(p: Float): Builder {
            // Exactly 1 maps to MATCH_PARENT and any other fraction scales
            // PhoneUtil.screenWidth(), e.g. 0.8 with a width of 1080 gives 864; heightPercentage
            // works the same way with the screen height.
            width = if (p == 1f) ViewGroup.LayoutParams.MATCH_PARENT else (p * PhoneUtil.screenWidth()).roundToInt()
            return this
        }

        fun heightPercentage(p: Float): Builder {
            height = if (p == 1f) ViewGroup.LayoutParams.MATCH_PARENT else (p * PhoneUtil.screenHeight()).roundToInt()
            return this
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context.frameLayout {
            contentView = createContentView(builder).apply {
                // Consume clicks on the content so they don't reach the outside-touch handler
                setOnClickListener { }
                layoutParams = FrameLayout.LayoutParams(builder.width, builder.height).apply {
                    this.gravity = builder.gravity
                }
            }
            // The window is stretched over the whole screen, so this root click is what dismisses
            // on an outside tap; the flag is read at click time, not at creation.
            setOnClickListener {
                if (builder.isTouchOutsideCancelable) dismiss()
            }
        }.apply {
            setContentView(this)
            window?.apply {
                setGravity(builder.gravity)
                builder.animationStyle?.let {
                    setWindowAnimations(it)
                }

                // The attributes are read, widened to MATCH_PARENT in both directions and assigned
                // back so the window applies them; without this the root frame would not cover the
                // area around the content.
                val attributes = attributes
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
                this.attributes = attributes

                // A transparent builder overrides backgroundColor; otherwise backgroundColor,
                // Constants.Color.TRANSLUCENT by default, fills the area around the content.
                this.setBackgroundDrawable(ColorDrawable(if (builder.isTransparent) Color.TRANSPARENT else builder.backgroundColor))
            }
        }


        setCancelable(builder.isCancelable)
        setCanceledOnTouchOutside(builder.isTouchOutsideCancelable)
    }
}
