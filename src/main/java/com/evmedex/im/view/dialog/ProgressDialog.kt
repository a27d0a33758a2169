/*
 * Shows a dialog with a bold title and one of three progress displays: an indeterminate spinner, a
 * horizontal bar with a one-decimal percentage, or a bar with a "progress/max" count. The setters
 * for type, maxVal, progress and subTitle update the views directly. Each view is reached through
 * a nullable accessor that stays null until the content view is built, so values set earlier are
 * only stored and then read while createContentView builds the layout. Instances come only from
 * Builder or newBuilder.
 */
package com.evmedex.im.view.dialog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.fenlenor.android.widget.customTextView
import com.fenlenor.extensions.dp2px
import com.fenlenor.extensions.pt2px
import com.fenlenor.image.LayerDrawableBuilder
import com.fenlenor.image.RadiusShapeBuilder
import com.fenlenor.image.clipDrawable
import com.fenlenor.image.gradient
import com.fenlenor.image.layerDrawable
import com.fenlenor.image.radius
import com.fenlenor.image.rectangleDrawable
import com.fenlenor.ui.ShadowLayout
import com.fenlenor.ui.shadowLayout
import com.evmedex.im.Constants.Color.BLACK_101426
import com.evmedex.im.Constants.Color.BLUE
import com.evmedex.im.Constants.Color.BLUE_34a0ee
import com.evmedex.im.Constants.Color.WHITE_e8ecf2
import com.evmedex.im.Constants.TextSize.large
import com.evmedex.im.Constants.TextSize.normal
import com.evmedex.im.R
import com.evmedex.im.view.dialog.TYPE.TYPE_COUNT
import com.evmedex.im.view.dialog.TYPE.TYPE_LOADING
import com.evmedex.im.view.dialog.TYPE.TYPE_PERCENT
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.horizontalProgressBar
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._FrameLayout

class ProgressDialog private constructor(context: Context, builder: BaseDialog.Builder) :
    BaseDialog(context, builder) {


    /**
     * Switching mode first refreshes the label text (raw count for TYPE_COUNT, otherwise the
     * percentage) and then sets visibility. The spinner shows only in TYPE_LOADING, the "/max"
     * label only in TYPE_COUNT, and the bar and progress label in the other two. Assigning the
     * current value does nothing.
     */
    var type: TYPE = TYPE_LOADING
        set(value) {
            if (value != field) {
                field = value
                countTxt = if (value == TYPE_COUNT) progress.toString() else "${String.format("%.1f", percent)}%"
                when (value) {
                    TYPE_PERCENT -> {
                        hProgressBarImpl?.visibility = View.VISIBLE
                        progressBarImpl?.visibility = View.GONE
                        progressTvImpl?.visibility = View.VISIBLE
                        maxTvImpl?.visibility = View.GONE
                    }
                    TYPE_COUNT -> {
                        hProgressBarImpl?.visibility = View.VISIBLE
                        progressBarImpl?.visibility = View.GONE
                        progressTvImpl?.visibility = View.VISIBLE
                        maxTvImpl?.visibility = View.VISIBLE
                    }
                    TYPE_LOADING -> {
                        progressBarImpl?.visibility = View.VISIBLE
                        hProgressBarImpl?.visibility = View.GONE
                        progressTvImpl?.visibility = View.GONE
                        maxTvImpl?.visibility = View.GONE
                    }
                }
            }
        }

    /**
     * Derived from progress and maxVal: 37 of 200 gives 18.5, shown as "18.5%". With maxVal 0 the
     * float division yields Infinity or NaN rather than throwing.
     */
    private val percent: Float
        get() = progress * 1.0f / maxVal * 100

    /**
     * Changing the maximum updates the bar's max and the "/max" label; the progress label is
     * rewritten only by the progress and type setters.
     */
    var maxVal: Int = 100
        set(value) {
            if (value != field) {
                field = value
                hProgressBarImpl?.max = value
                maxTxt = value
            }
        }

    /**
     * Pushes the value into the bar and rewrites the label in the current mode: in TYPE_COUNT, 5
     * shows as "5"; otherwise 5 of 100 shows as "5.0%".
     */
    var progress: Int = 0
        set(value) {
            if (value != field) {
                field = value
                hProgressBarImpl?.progress = value
                countTxt = if (type == TYPE_COUNT) progress.toString() else "${String.format("%.1f", percent)}%"
            }
        }

    /**
     * Write-only bridge to the max label; reading it throws, and writing before the view exists
     * changes nothing.
     */
    private var maxTxt: Int
        get() {
            throw Throwable("no impl")
        }
        set(value) {
            maxTvImpl?.text = "/$value"
        }

    /**
     * Write-only bridge to the progress label; reading it throws, and writing before the view
     * exists changes nothing.
     */
    private var countTxt: String
        get() {
            throw Throwable("no impl")
        }
        set(value) {
            progressTvImpl?.text = value
        }

    /**
     * Also the initial title: before the view is built only the field changes, and
     * createContentView reads it later.
     */
    var subTitle: String = "上传中.."
        set(value) {
            if (value != field) {
                field = value
                if (::titleTv.isInitialized) {
                    titleTv.text = value
                }
            }
        }

    // The views only exist once the content view has been built
    private val maxTvImpl: TextView?
        get() = if (::maxTv.isInitialized) maxTv else null

    private val progressTvImpl: TextView?
        get() = if (::progressTv.isInitialized) progressTv else null

    private val progressBarImpl: ProgressBar?
        get() = if (::progressBar.isInitialized) progressBar else null

    private val hProgressBarImpl: ProgressBar?
        get() = if (::hProgressBar.isInitialized) hProgressBar else null

    /**
     * Assigned while createContentView runs; the Impl accessors check isInitialized before any
     * use.
     */
    private lateinit var hProgressBar: ProgressBar

    private lateinit var progressBar: ProgressBar

    private lateinit var maxTv: TextView

    private lateinit var progressTv: TextView

    /**
     * Replaces the view's layout params with FrameLayout.LayoutParams of the given size, both
     * defaulting to WRAP_CONTENT, and returns the view so calls can chain.
     */
    fun <T : View> T.lparams(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) = apply {
        layoutParams = FrameLayout.LayoutParams(width, height)
    }

    private lateinit var titleTv: TextView

    /**
     * Stores each created view in its lateinit field so the setters can reach it later. Initial
     * text and visibility come from the current property values, so settings made before the
     * dialog shows still take effect.
     */
    private fun createContentView(shadowLayout: ShadowLayout) {

        shadowLayout.verticalLayout {
            horizontalPadding = 27.dp2px()
            verticalPadding = 40.dp2px()

            // A vertical layout switched to horizontal orientation serves as the title row, with
            // the title and both labels aligned to the bottom.
            verticalLayout {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                customTextView {
                    titleTv = this
                    setTextColor(BLACK_101426)
                    textSize = large
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    typeface = Typeface.create(typeface, Typeface.BOLD)

                    text = subTitle
                }.lparams(wrapContent, wrapContent) {
                    // Zero width with weight 1 lets the title take whatever width the progress and
                    // max labels leave.
                    width = 0
                    weight = 1f
                }
                progressTv = customTextView {
                    setTextColor(BLUE)
                    textSize = normal
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Uses the same formula as the setters, so the first render matches later
                    // updates.
                    text = if (type == TYPE_COUNT) progress.toString() else "${String.format("%.1f", percent)}%"
                    visibility = (type != TYPE_LOADING).visibility
                }.lparams(wrapContent, wrapContent)

                maxTv = customTextView {

                    setTextColor(BLACK_101426)
                    textSize = normal
                    gravity = Gravity.CENTER_HORIZONTAL
                    text = "/$maxVal"
                    visibility = (type == TYPE_COUNT).visibility

                }.lparams(wrapContent, wrapContent)
            }.lparams(matchParent, wrapContent)


            // The track is a light rounded rectangle, and the fill is a left-to-right blue
            // gradient inside a clip drawable, so the bar's progress level controls how much of
            // the fill shows.
            horizontalProgressBar {
                hProgressBar = this
                max = maxVal
                // Qualified because inside this block the bare name would resolve to the bar's own
                // progress.
                progress = this@ProgressDialog.progress
                progressDrawable = layerDrawable {
                    // android.R.id.background and android.R.id.progress are the layer ids a
                    // horizontal ProgressBar uses to find its track and fill.
                    createItem(this, android.R.id.background) {
                        createRectangleDrawable {
                            color = WHITE_e8ecf2
                        }

                    }
                    createItem(this, android.R.id.progress) {
                        clipDrawable {
                            drawable = (
                                createRectangleDrawable {
                                    gradient {
                                        orientation = GradientDrawable.Orientation.LEFT_RIGHT
                                        startColor = BLUE_34a0ee
                                        endColor = BLUE
                                    }
                                })
                        }
                    }
                }
                visibility = (type != TYPE_LOADING).visibility
            }.lparams(wrapContent, wrapContent) {
                width = matchParent
                height = 12.dp2px()
                topMargin = 10.dp2px()
            }
            // A small indeterminate spinner tinted blue, shown only in loading mode.
            progressBar = progressBar(android.R.style.Widget_ProgressBar_Small) {
                indeterminateTintList = ColorStateList.valueOf(BLUE)
                visibility = (type == TYPE_LOADING).visibility
            }
        }.lparams(matchParent)
    }

    /**
     * Runs the caller's settings, then applies a 30dp corner radius, so the track and the fill
     * share the same rounding.
     */
    private fun createRectangleDrawable(builder: RadiusShapeBuilder.() -> Unit): GradientDrawable {
        return rectangleDrawable {
            builder(this)
            radius {
                radius = 30f.dp2px()
            }
        }
    }


    /**
     * Adds one layer with the given id to the layer builder; block supplies that layer's drawable.
     */
    private fun createItem(builder: LayerDrawableBuilder, id: Int, block: () -> Drawable) {
        builder.item {
            this.id = id
            drawable {
                block()
            }

        }
    }

    /**
     * BaseDialog's content hook builds a shadowed card with rounded corners. The background image
     * is added before the content, so it lies beneath the title row and progress views.
     */
    override fun _FrameLayout.createContentView(builder: BaseDialog.Builder): View {
        return shadowLayout {

            shadowColor(Color.parseColor("#40737373"))
            shadowRadius(10f.pt2px())
            setRadii(8f.pt2px())

            imageView {
                setImageResource(R.mipmap.bg_dialog_progresss)
                adjustViewBounds = true
                layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
            }.layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)

            createContentView(this)

            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
        }
    }

    /**
     * Maps true to VISIBLE and false to GONE, so hidden views take up no layout space.
     */
    private val Boolean.visibility: Int
        get() = if (this) View.VISIBLE else View.GONE


    class Builder {
        /**
         * Passes BaseDialog a width percentage of 0.8 and a transparent flag before creating the
         * dialog.
         */
        fun build(context: Context): ProgressDialog {
            val builder = BaseDialog.Builder()
            builder.widthPercentage(0.8f)
            builder.isTransparent = true
            return ProgressDialog(context, builder)
        }
    }

    companion object {
        /**
         * Returns a ready dialog built by a fresh Builder.
         */
        fun newBuilder(context: Context): ProgressDialog {
            return Builder().build(context)
        }
    }
}
