/*
 * Base for dialogs built as one vertical column: a white background with separate top and bottom
 * corner radii, an optional title bar, then subclass content. The title bar appears only when the
 * title is non-blank or there are left or right views. The left and right groups each take equal
 * weight, so the title sits between them, and an empty weighted space holds the place of a side
 * with no views. Subclasses customise the dialog by overriding the title, the side-view getters,
 * the radii, the divider flag and createContentView.
 */
package com.evmedex.im.view.dialog

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.fenlenor.android.popup.Dialog
import com.fenlenor.android.widget.labelView
import com.fenlenor.extensions.pt2px
import com.fenlenor.image.radius
import com.fenlenor.image.rectangleDrawable
import com.evmedex.im.Constants
import com.evmedex.im.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.space
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._LinearLayout

abstract class BaseFgDialog : Dialog() {
    protected open val title = ""

    protected open val showTitleBarDivider = true

    /**
     * Returns false both while no dialog exists yet and when it is hidden.
     */
    fun isShowing() = dialog?.isShowing == true

    open protected fun getTitleBarLeftViews(ui: AnkoContext<Context>): Array<View> = emptyArray()
    open protected fun getTitleBarRightViews(ui: AnkoContext<Context>): Array<View> = emptyArray()

    open protected val backgroundTopRadius = 0f
    open protected val backgroundBottomRadius = 0f

    /**
     * Helper for subclasses to return from a side-view getter: a 13pt square image with a 15pt
     * left margin that dismisses the dialog when tapped.
     */
    protected fun AnkoContext<Context>.createCloseDialogImage(): View {
        return imageView(R.mipmap.logo) {
            layoutParams = LinearLayout.LayoutParams(13.pt2px(), 13.pt2px()).apply {
                leftMargin = 15.pt2px()
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener {
                dismissAllowingStateLoss()
            }
        }
    }

    override fun createView(ctx: Context): View = ctx.run {
        verticalLayout {
            background = getBackgroundDrawable()
            titleBar()
            createContentView()
        }
    }

    open protected fun getBackgroundDrawable(): GradientDrawable = rectangleDrawable {
        color = Constants.Color.WHITE
        // With the default radii of 0 this is a plain white rectangle.
        radius {
            topLeftRadius = backgroundTopRadius; topRightRadius = backgroundTopRadius; bottomLeftRadius = backgroundBottomRadius; bottomRightRadius = backgroundBottomRadius
        }
    }

    private fun _LinearLayout.titleBarViews(views: Array<View>, left: Boolean) {
        if (views.isEmpty()) {
            // An empty side still takes weight 1 with zero size, so the title stays centered
            // between the two halves.
            space().lparams(0, 0) {
                weight = 1f
            }
        } else {
            linearLayout {
                gravity = (if (left) Gravity.START else Gravity.END) or Gravity.CENTER_VERTICAL
                views.forEach { addView(it) }
            }.lparams(0, wrapContent) {
                weight = 1f
            }
        }
    }


    private fun _LinearLayout.titleBar() {
        // Each getter receives a fresh AnkoContext on the bar's context, and the views it returns
        // are added into the matching side group.
        val leftViews = getTitleBarLeftViews(AnkoContext.create(this.context))
        val rightViews = getTitleBarRightViews(AnkoContext.create(this.context))
        if (leftViews.isNotEmpty() || rightViews.isNotEmpty() || title.isNotBlank()) {
            linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                titleBarViews(leftViews, true)
                if (title.isNotBlank()) {
                    labelView { textSize = Constants.TextSize.largest; textColor = Constants.Color.BLACK; text = title }
                }
                titleBarViews(rightViews, false)
            }.lparams(matchParent, wrapContent) {
                verticalMargin = 12.pt2px()
            }
            // The 1pt divider is only drawn together with the title bar, never on its own.
            if (showTitleBarDivider) {
                view {
                    backgroundColor = Constants.Color.LGRAY
                }.lparams(matchParent, 1.pt2px())
            }
        }
    }

    /**
     * The default adds nothing, leaving only the background and the title bar.
     */
    open protected fun _LinearLayout.createContentView() {}
}
