/*
 * Builds a modal confirmation dialog, 80% of the screen wide, that shows an optional title, a
 * message and up to two buttons, laid out in code with the Anko DSL on top of BaseDialog. Builder
 * gathers the texts and click callbacks, and build(context) hands them to the private constructor.
 * The overridden createContentView stacks a title bar over the message and a button row on a white
 * rounded background. A button whose label is blank is hidden, and clicking a shown button first
 * dismisses the dialog and then runs its callback.
 */
package com.evmedex.im.view.dialog

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.fenlenor.android.widget.customTextView
import com.fenlenor.android.widget.labelView
import com.fenlenor.extensions.pt2px
import com.fenlenor.image.radius
import com.fenlenor.image.rectangleDrawable
import com.evmedex.im.Constants
import com.evmedex.im.Constants.Color

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.space
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * The constructor is private, so the dialog is made only through Builder.build, which always
 * passes a width percentage of 0.8 to BaseDialog.
 */
class AlertDialog private constructor(
        private val context: Context,
        private val title: String,
        private val msg: String,
        private val cancelText: String,
        private val onCancel: () -> Unit,
        private val okText: String,
        private val onOK: () -> Unit) : BaseDialog(context, BaseDialog.Builder().apply { widthPercentage(0.8f) }) {
    companion object {
        /**
         * Shortcut that starts a Builder with the message already set.
         */
        fun newBuilder(message: String) = AlertDialog.Builder().message(message)
    }

    class Builder {
        /**
         * The default title is non-blank, so the title bar appears unless title() is given a blank
         * string.
         */
        private var title: String = "提示"
            private set
        private var msg: String = ""
            private set
        /**
         * Both button labels default to empty, so a button stays hidden until okButton or
         * cancelButton names it.
         */
        private var okText: String = ""
            private set
        private var onOK: () -> Unit = {}
            private set
        private var cancelText: String = ""
            private  set
        private  var onCancel: () -> Unit = {}
            private set


        fun title(title: String) = apply {
            this.title = title
        }

        fun message(msg: String) = apply {
            this.msg = msg
        }

        fun okButton(name: String, onClick: () -> Unit = {}) = apply {
            this.okText = name
            this.onOK = onClick
        }

        fun cancelButton(name: String, onClick: () -> Unit = {}) = apply {
            this.cancelText = name
            this.onCancel = onClick
        }

        fun build(context: Context) = AlertDialog(context, title, msg, cancelText, onCancel, okText, onOK)
    }

    // Because this is always true, a one-pixel-high divider follows the title bar whenever the bar
    // itself is drawn.
    private val showTitleBarDivider: Boolean = true

    // As a getter, it builds a new drawable on every access.
    private val backgroundDrawable: GradientDrawable
        get() = rectangleDrawable {
            color = Color.WHITE
            radius { radius = 6f.pt2px() }
        }

    override fun _FrameLayout.createContentView(builder: BaseDialog.Builder): LinearLayout {
        return verticalLayout {
            background = backgroundDrawable

            titleBar()
            createContentView()
        }
    }

    // Message on top, then a weighted spacer, then the row with cancel on the left and OK on the
    // right.
    private fun _LinearLayout.createContentView() {
        verticalLayout {
            horizontalPadding = 10.pt2px()
            verticalPadding = 5.pt2px()
            gravity = Gravity.CENTER_HORIZONTAL

            customTextView {
                setTextColor(Color.GRAY)
                setTextSize(Constants.TextSize.normal)
                gravity = Gravity.CENTER_HORIZONTAL
                text = msg
            }.lparams(width = wrapContent, height = wrapContent)
            space().lparams(width = 0, height = 0) {
                weight = 1f
            }

            linearLayout {
                createButton(cancelText, Color.BLACK, Color.LGRAY, onCancel)
                // This 5pt gap stays even when a button is GONE, so a lone button ends 5pt short
                // of one edge.
                space().lparams {
                    width = 5.pt2px()
                    height = 0
                }
                createButton(okText, Color.WHITE, Color.RED, onOK)
            }.lparams(width = matchParent, height = wrapContent) {
                topMargin = 20.pt2px()
            }
        }.lparams(width = matchParent, height = wrapContent)
    }

    private fun _LinearLayout.createButton(name: String, textColor: Int, bgColor: Int, onClick: () -> Unit) {
        labelView {
            gravity = Gravity.CENTER
            this.textColor = textColor
            textSize = Constants.TextSize.normal
            typeface = Typeface.DEFAULT_BOLD
            text = name
            // A GONE button gives up its weight, so with only okButton("OK") set, the OK button
            // takes the whole row except the gap.
            visibility = if (name.isBlank()) View.GONE else View.VISIBLE
            background = rectangleDrawable {
                color = bgColor
                radius { radius = 6f.pt2px() }
            }
            // Dismissal runs before the callback, so the dialog is already closing when onClick
            // runs.
            setOnClickListener { dismiss();onClick.invoke() }
        }.lparams(width = 0, height = 44.pt2px()) {
            weight = 1f
        }
    }


    // Both side providers return empty arrays, so the title text alone decides whether the bar is
    // built.
    private fun getTitleBarLeftViews(ui: AnkoContext<Context>): Array<View> = arrayOf()

    private fun getTitleBarRightViews(ui: AnkoContext<Context>): Array<View> = arrayOf()

    private fun _LinearLayout.titleBar() {
        val left = getTitleBarLeftViews(AnkoContext.create(context))
        val right = getTitleBarRightViews(AnkoContext.create(context))
        // The bar is skipped only when both sides are empty and the title is blank; then the
        // divider is skipped too.
        if (!(left.isEmpty() && right.isEmpty() && title.isBlank())) {
            linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                // Each side takes weight 1, whether it is a spacer or a container of views, which
                // keeps the title label centered between them.
                titleBarViews(left, true)
                if (title.isNotBlank()) {
                    labelView {
                        textSize = Constants.TextSize.largest
                        textColor = Color.BLACK
                        text = title
                    }
                }
                titleBarViews(right, false)
            }.lparams(width = matchParent, height = wrapContent) {
                verticalMargin = 12.pt2px()
            }
            if (showTitleBarDivider) {
                view {
                    backgroundColor = Color.LGRAY
                }.lparams(matchParent, 1.pt2px())
            }
        }
    }

    private fun _LinearLayout.titleBarViews(views: Array<View>, left: Boolean) {
        if (views.isEmpty()) {
            // An empty side still takes its weighted share so the title stays centered
            space().lparams {
                width = 0
                height = 0
                weight = 1f
            }
        } else {

            linearLayout {
                // Left views hug the start edge and right views hug the end edge, each vertically
                // centered.
                gravity = (if (left) Gravity.START else Gravity.END) or Gravity.CENTER_VERTICAL
                for (v in views) {
                    addView(v)
                }
            }.lparams(width = 0, height = wrapContent) {
                weight = 1f
            }

        }
    }
}
