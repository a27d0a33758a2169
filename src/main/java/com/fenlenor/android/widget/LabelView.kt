/*
 * Draws a single line of text with up to four optional drawables around it, each with its own gap,
 * and sizes itself around them. Each setter compares against the stored value, returns early when
 * nothing changed, and otherwise invalidates and requests layout. onMeasure fills mTextRectF
 * through initTextRectFWithoutGravity, sizes the view from it and the drawables, and may narrow
 * the rect to fit. onDraw reuses that rect, so drawing depends on a measure pass having run after
 * the last change. Gravity only shifts the whole content block, with START and END resolved
 * against the layout direction at draw time.
 */
package com.fenlenor.android.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import com.fenlenor.extensions.TextAlign
import com.fenlenor.extensions.drawTextInRectF
import com.fenlenor.extensions.textHeight
import com.fenlenor.extensions.textWidth
import com.fenlenor.extensions.transaction
import kotlin.math.ceil
import kotlin.math.roundToInt

class LabelView(ctx: Context) : View(ctx) {

    /**
     * Shared by measuring and drawing; onDraw overwrites its color from mTextColor whenever a
     * state list is set.
     */
    val mTextPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    /**
     * When non-null, onDraw picks the color for the current drawable state from this list; the int
     * textColor setter clears it.
     */
    var mTextColor: ColorStateList? = null
    var mText: String = ""
    /**
     * Always has both a horizontal and a vertical part, because the gravity setter fills in START
     * or TOP when either is missing.
     */
    private var mGravity = Gravity.START or Gravity.TOP

    /**
     * Slots are left, top, right, bottom; a null slot means no drawable on that side, and that
     * side's compound padding then counts as zero.
     */
    private val mDrawables = arrayOfNulls<Drawable>(4)

    /**
     * [0] Drawable Left compound Drawable Padding
     * [1] Drawable Top compound Drawable Padding
     * [2] Drawable Right compound Drawable Padding
     * [3] Drawable Bottom compound Drawable Padding
     */
    private val mCompoundDrawablePaddingArray = intArrayOf(0, 0, 0, 0)

    /**
     * Reads the paint size in pixels but writes in sp, so at a scaled density of 2, setting 14
     * reads back as 28.
     */
    var textSize: Float
        get() = mTextPaint.textSize
        set(textSize) {
            setTextSize(textSize, TypedValue.COMPLEX_UNIT_SP)
        }

    fun setTextSize(textSize: Float, unit: Int) {
        // The early return compares pixel sizes, so a different unit giving the same pixels causes
        // no relayout.
        val activeValue = TypedValue.applyDimension(unit, textSize, context.resources.displayMetrics)
        if (mTextPaint.textSize == activeValue) {
            return
        }
        mTextPaint.textSize = activeValue
        invalidate()
        requestLayout()
    }

    /**
     * Falls back to Typeface.DEFAULT, so the getter never returns null.
     */
    var typeface: Typeface
        get() = mTextPaint.typeface ?: Typeface.DEFAULT
        set(typeface) {
        mTextPaint.typeface = typeface
        invalidate()
        requestLayout()
    }

    /**
     * @return [first] width [second] height
     */
    fun getTextBound(): Pair<Float, Float> {
        return mTextPaint.textWidth(mText) to mTextPaint.textHeight()
    }

    var textColor: Int
        get() = mTextPaint.color
        set(color) {
        // A plain color drops any state list before the equality check, so the fixed color wins in
        // onDraw even when it equals the current paint color.
        mTextColor = null
        if (mTextPaint.color == color) {
            return
        }
        mTextPaint.color = color
        invalidate()
        requestLayout()
    }

    fun setTextColor(color: ColorStateList) {
        if (mTextColor == color) {
            return
        }
        // Order matters: the textColor setter clears mTextColor, so the list is stored only after
        // it; the paint gets the color for the current drawable state right away.
        textColor = color.getColorForState(drawableState, mTextPaint.color)
        mTextColor = color
    }

    var text: String
        get() = mText
        set(text) {
        if (mText == text) {
            return
        }
        mText = text
        invalidate()
        requestLayout()
    }

    var gravity: Int
        get() = mGravity
        set(value) {
        // Fills in a missing axis before comparing, e.g. CENTER_VERTICAL alone becomes
        // CENTER_VERTICAL or START, so an effectively equal gravity triggers no layout.
        var gravity = value
        if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == 0) {
            gravity = gravity or Gravity.START
        }
        if (gravity and Gravity.VERTICAL_GRAVITY_MASK == 0) {
            gravity = gravity or Gravity.TOP
        }
        if (gravity == mGravity) {
            return
        }
        mGravity = gravity
        invalidate()
        requestLayout()
    }

    /**
     * Pushes the view's current drawable state into every present drawable; run whenever a slot
     * changes and from drawableStateChanged.
     */
    private fun updateCompoundDrawableState() {
        mDrawables.forEach {
            it?.state = drawableState
        }
    }

    fun setCompoundDrawables(leftDrawable: Drawable?, topDrawable: Drawable?, rightDrawable: Drawable?, bottomDrawable: Drawable?) {
        // Relayouts only if at least one slot differs by equality.
        if (mDrawables[0] == leftDrawable && mDrawables[1] == topDrawable &&
            mDrawables[2] == rightDrawable && mDrawables[3] == bottomDrawable
        ) {
            return
        }
        mDrawables[0] = leftDrawable
        mDrawables[1] = topDrawable
        mDrawables[2] = rightDrawable
        mDrawables[3] = bottomDrawable
        updateCompoundDrawableState()
        invalidate()
        requestLayout()
    }

    fun setLeftCompoundDrawable(leftDrawable: Drawable?) {
        if (mDrawables[0] == leftDrawable) {
            return
        }
        mDrawables[0] = leftDrawable
        updateCompoundDrawableState()
        invalidate()
        requestLayout()
    }

    fun setTopCompoundDrawable(topDrawable: Drawable?) {
        if (mDrawables[1] == topDrawable) {
            return
        }
        mDrawables[1] = topDrawable
        updateCompoundDrawableState()
        invalidate()
        requestLayout()
    }

    fun setRightCompoundDrawable(rightDrawable: Drawable?) {
        if (mDrawables[2] == rightDrawable) {
            return
        }
        mDrawables[2] = rightDrawable
        updateCompoundDrawableState()
        invalidate()
        requestLayout()
    }

    fun setBottomCompoundDrawable(bottomDrawable: Drawable?) {
        if (mDrawables[3] == bottomDrawable) {
            return
        }
        mDrawables[3] = bottomDrawable
        updateCompoundDrawableState()
        invalidate()
        requestLayout()
    }

    fun setCompoundDrawablePadding(leftPd: Int, topPd: Int, rightPd: Int, bottomPd: Int) {
        // Gaps are stored even for sides with no drawable; they only count once a drawable is
        // present there.
        if (mCompoundDrawablePaddingArray[0] == leftPd && mCompoundDrawablePaddingArray[1] == topPd
            && mCompoundDrawablePaddingArray[2] == rightPd && mCompoundDrawablePaddingArray[3] == bottomPd) {
            return
        }
        mCompoundDrawablePaddingArray[0] = leftPd
        mCompoundDrawablePaddingArray[1] = topPd
        mCompoundDrawablePaddingArray[2] = rightPd
        mCompoundDrawablePaddingArray[3] = bottomPd
        invalidate()
        requestLayout()
    }

    fun setCompoundDrawablePadding(pd: Int) {
        setCompoundDrawablePadding(pd, pd, pd, pd)
    }

    fun setLeftCompoundDrawablePadding(leftPd: Int) {
        if (mCompoundDrawablePaddingArray[0] == leftPd) {
            return
        }
        mCompoundDrawablePaddingArray[0] = leftPd
        invalidate()
        requestLayout()
    }

    fun setTopCompoundDrawablePadding(topPd: Int) {
        if (mCompoundDrawablePaddingArray[1] == topPd) {
            return
        }
        mCompoundDrawablePaddingArray[1] = topPd
        invalidate()
        requestLayout()
    }

    fun setRightCompoundDrawablePadding(rightPd: Int) {
        if (mCompoundDrawablePaddingArray[2] == rightPd) {
            return
        }
        mCompoundDrawablePaddingArray[2] = rightPd
        invalidate()
        requestLayout()
    }

    fun setBottomCompoundDrawablePadding(bottomPd: Int) {
        if (mCompoundDrawablePaddingArray[3] == bottomPd) {
            return
        }
        mCompoundDrawablePaddingArray[3] = bottomPd
        invalidate()
        requestLayout()
    }

    /**
     * Shallow copy of the array: callers cannot change the slots, but the drawables themselves are
     * shared.
     */
    fun getCompoundDrawables() = mDrawables.clone()

    /**
     * A left gap of 8 with no left drawable yields 0.
     */
    fun getCompoundPaddingLeft() = if (mDrawables[0] != null) mCompoundDrawablePaddingArray[0] else 0

    fun getCompoundPaddingTop() = if (mDrawables[1] != null) mCompoundDrawablePaddingArray[1] else 0

    fun getCompoundPaddingRight() = if (mDrawables[2] != null) mCompoundDrawablePaddingArray[2] else 0

    fun getCompoundPaddingBottom() = if (mDrawables[3] != null) mCompoundDrawablePaddingArray[3] else 0

    /**
     * Uses the intrinsic size when positive, else the bounds, so a drawable reporting -1 falls
     * back to its bounds width.
     */
    private val Drawable.width
        get() = intrinsicWidth.takeIf { it > 0 } ?: bounds.width()

    private val Drawable.height
        get() = intrinsicHeight.takeIf { it > 0 } ?: bounds.height()

    /**
     * Drawable size plus gap on one side, e.g. a 24 px left drawable with a gap of 8 gives 32.
     */
    fun getTotalCompoundPaddingLeft() = ( (mDrawables[0]?.width) ?: 0 ) + getCompoundPaddingLeft()

    fun getTotalCompoundPaddingTop() = ( (mDrawables[1]?.height) ?: 0 ) + getCompoundPaddingTop()

    fun getTotalCompoundPaddingRight() = ( (mDrawables[2]?.width) ?: 0 ) + getCompoundPaddingRight()

    fun getTotalCompoundPaddingBottom() = ( (mDrawables[3]?.height) ?: 0 ) + getCompoundPaddingBottom()

    /**
     * View padding plus the compound total; initTextRectFWithoutGravity places the text at these
     * offsets.
     */
    fun getTotalPaddingLeft() = paddingLeft + getTotalCompoundPaddingLeft()

    fun getTotalPaddingTop() = paddingTop + getTotalCompoundPaddingTop()

    fun getTotalPaddingRight() = paddingRight + getTotalCompoundPaddingRight()

    fun getTotalPaddingBottom() = paddingBottom + getTotalCompoundPaddingBottom()

    private fun max(a: Int, b: Int, c: Int): Int {
        return Math.max(Math.max(a, b), c)
    }

    private fun max(a: Float, b: Float, c: Float): Float {
        return Math.max(Math.max(a, b), c)
    }

    /**
     * Text area in content coordinates before the gravity shift; written by onMeasure and read by
     * onDraw.
     */
    val mTextRectF = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidthSize = MeasureSpec.getSize(widthMeasureSpec)
        val specWidthMode = MeasureSpec.getMode(widthMeasureSpec)
        val specHeightSize = MeasureSpec.getSize(heightMeasureSpec)
        val specHeightMode = MeasureSpec.getMode(heightMeasureSpec)
        val contentWidth: Int
        val contentHeight: Int
        val suggestedMinWidth: Int
        val suggestedMinHeight: Int
        // Must run first: contentWidth below uses the rect's width, e.g. text 100.3 wide with side
        // totals 32 and 10 gives 142.3, rounded up to 143.
        initTextRectFWithoutGravity()
        // content width = the content fill the width
        // content width = text width + [padding] + [compound drawable] + [compound padding]
        contentWidth = ceil((getTotalPaddingLeft() + mTextRectF.width() + getTotalPaddingRight()).toDouble()).roundToInt()
        // content height = the content fill the height
        // content height = text height + [padding] + [compound drawable] + [compound padding]
        contentHeight = ceil((getTotalPaddingTop() + textSize + getTotalPaddingBottom()).toDouble()).roundToInt()
        // Top and bottom drawables sit above and below the text, so the width must also fit the
        // wider of them plus padding, e.g. a 200 px top drawable with padding 10 each side needs
        // 220.
        suggestedMinWidth =
            max(
                (paddingLeft + (mDrawables[1]?.width ?: 0) + paddingRight),
                (paddingLeft + (mDrawables[3]?.width ?: 0) + paddingRight),
                contentWidth
            )
        // Likewise for the taller of the left and right drawables; the text's height is taken as
        // the text size, not the paint's font metrics.
        suggestedMinHeight =
            max(
                contentHeight,
                (paddingTop + (mDrawables[0]?.height ?: 0) + paddingBottom),
                (paddingTop + (mDrawables[2]?.height ?: 0) + paddingBottom)
            )
        val width: Int
        val height: Int
        // AT_MOST takes the smaller of limit and wanted size, EXACTLY takes the spec as is, and
        // UNSPECIFIED takes the wanted size.
        when (specWidthMode) {
            MeasureSpec.AT_MOST -> {
                width = minOf(specWidthSize, suggestedMinWidth)
            }
            MeasureSpec.EXACTLY -> {
                width = specWidthSize
            }
            else -> {
                width = suggestedMinWidth
            }
        }
        when (specHeightMode) {
            MeasureSpec.AT_MOST -> {
                height = minOf(specHeightSize, suggestedMinHeight)
            }
            MeasureSpec.EXACTLY -> {
                height = specHeightSize
            }
            else -> {
                height = suggestedMinHeight
            }
        }
        // When the view leaves less room than the text needs, the rect is narrowed so onDraw's
        // clip cuts the text, e.g. width 120 with side totals 42 leaves 78.
        if (mTextRectF.width() > width - getTotalPaddingLeft() - getTotalPaddingRight()) {
            //the text size is larger than the layout's content size
            mTextRectF.right = mTextRectF.left + width - getTotalPaddingLeft() - getTotalPaddingRight()
        }
        setMeasuredDimension(width, height)
    }

    /**
     * The relative mask keeps START and END distinct from LEFT and RIGHT so they can be mapped per
     * layout direction; values such as CENTER_HORIZONTAL pass through unchanged.
     */
    private fun getGravityWithoutRtl(): Pair<Int, Int> {
        val verticalGravity = mGravity and Gravity.VERTICAL_GRAVITY_MASK
        var horizontalGravity = mGravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        when (horizontalGravity) {
            Gravity.START -> horizontalGravity = if (isRtl) Gravity.RIGHT else Gravity.LEFT
            Gravity.END -> horizontalGravity = if (isRtl) Gravity.LEFT else Gravity.RIGHT
        }
        return verticalGravity to horizontalGravity // Pair
    }

    /**
     * Centers the rect on an axis where the drawables on the other axis outsize the text content,
     * e.g. 220 against 142.3 shifts it right by 38.85.
     */
    private fun initTextRectFWithoutGravity() {
        mTextRectF.setEmpty()
        mTextRectF.left = getTotalPaddingLeft().toFloat()
        mTextRectF.top = getTotalPaddingTop().toFloat()
        mTextRectF.right = mTextRectF.left + mTextPaint.textWidth(mText)
        // Height is the text size, matching the height used in onMeasure.
        mTextRectF.bottom = mTextRectF.top + mTextPaint.textSize
        val drawablesVerticalMax = Math.max(mDrawables[0]?.height ?: 0, mDrawables[2]?.height ?: 0) + paddingTop + paddingBottom
        val drawablesHorizontalMax = Math.max(mDrawables[1]?.width ?: 0, mDrawables[3]?.width ?: 0) + paddingLeft + paddingRight
        val contentWidth = mTextRectF.width() + getTotalPaddingLeft() + getTotalPaddingRight()
        val xOffset: Float
        val yOffset: Float
        if (drawablesHorizontalMax > contentWidth) {
            xOffset = (drawablesHorizontalMax - contentWidth) / 2.0f
        } else {
            xOffset = 0.0f
        }
        val contentHeight = mTextRectF.height() + getTotalPaddingTop() + getTotalPaddingBottom()
        if (drawablesVerticalMax > contentHeight) {
            yOffset = (drawablesVerticalMax - contentHeight) / 2.0f
        } else {
            yOffset = 0.0f
        }
        mTextRectF.offset(xOffset, yOffset)
    }

    /**
     * Only pushes state and asks for a redraw; the text color for the new state is chosen in
     * onDraw.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        updateCompoundDrawableState()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val (gravityV, gravityH) = getGravityWithoutRtl()
        val leftDrawable = mDrawables[0]
        val topDrawable = mDrawables[1]
        val rightDrawable = mDrawables[2]
        val bottomDrawable = mDrawables[3]
        // Same wanted size as in onMeasure but unrounded, used to place the content block within
        // the actual view size.
        val contentWidth = max(
                mTextRectF.width() + getTotalPaddingLeft() + getTotalPaddingRight(),
                (paddingLeft + (topDrawable?.width ?: 0) + paddingRight).toFloat(),
                (paddingLeft + (bottomDrawable?.width ?: 0) + paddingRight).toFloat()
        )
        val contentHeight = max(
                mTextRectF.height() + getTotalPaddingTop() + getTotalPaddingBottom(),
                (paddingTop + (leftDrawable?.height ?: 0) + paddingBottom).toFloat(),
                (paddingTop + (rightDrawable?.height ?: 0) + paddingBottom).toFloat()
        )
        // LEFT and TOP pin the block at zero; any other value, including center and fill, centers
        // it, e.g. width 300 with content 220 gives 40. Content larger than the view gives a
        // negative offset.
        val xOffset = when (gravityH) {
            Gravity.LEFT -> 0.0f
            Gravity.RIGHT -> width - contentWidth
            else -> (width - contentWidth) / 2.0f // center
        }
        val yOffset = when (gravityV) {
            Gravity.TOP -> 0.0f
            Gravity.BOTTOM -> height - contentHeight
            else -> (height - contentHeight) / 2.0f // center
        }
        // Everything below is drawn in content coordinates, the same space as mTextRectF.
        canvas.transaction {
            canvas.translate(xOffset, yOffset)
            //we use TextPaint not new an object
            mTextPaint.color = mTextColor?.getColorForState(drawableState, mTextPaint.color) ?: mTextPaint.color
            // The paint's color is set first, just above, from the state list when one is set;
            // otherwise the paint keeps its current color.
            mTextPaint.drawableState = drawableState
            canvas.transaction {
                // The clip is what truncates text narrowed in onMeasure.
                canvas.clipRect(mTextRectF)
                canvas.drawTextInRectF(mText, mTextRectF, mTextPaint, TextAlign.LEFT, TextAlign.CENTER)
            }
            // The left drawable starts at paddingLeft and is centered vertically on the text; its
            // gap shows only as the space up to the text start.
            leftDrawable?.let {
                canvas.transaction {
                    canvas.translate(
                            paddingLeft.toFloat(),
                            mTextRectF.centerY() - it.height / 2.0f
                    )
                    it.draw(canvas)
                }
            }
            // The top drawable is centered horizontally on the text and starts at paddingTop.
            topDrawable?.let {
                canvas.transaction {
                    canvas.translate(
                            mTextRectF.centerX() - it.width / 2.0f,
                            paddingTop.toFloat()
                    )
                    it.draw(canvas)
                }
            }
            // The right drawable starts one gap after the text's right edge, so it follows any
            // narrowing from onMeasure.
            rightDrawable?.let {
                canvas.transaction {
                    canvas.translate(
                            mTextRectF.right + getCompoundPaddingRight(),
                            mTextRectF.centerY() - it.height / 2.0f
                    )
                    it.draw(canvas)
                }
            }
            // The bottom drawable starts one gap below the text, centered horizontally on it.
            bottomDrawable?.let {
                canvas.transaction {
                    canvas.translate(
                            mTextRectF.centerX() - it.width / 2.0f,
                            mTextRectF.bottom + getCompoundPaddingBottom()
                    )
                    it.draw(canvas)
                }
            }
        }

    }
}
