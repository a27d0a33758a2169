/*
 * An AppCompatEditText that can trim the extra vertical space added by font padding, and can draw
 * its compound drawables next to the text instead of at the view edges. Trimming runs through
 * updateVerticalPadding. Each setter that can change text metrics or the background marks a cached
 * difference as stale and then re-applies the user's last top and bottom padding minus that
 * difference. calcVerticalPaddingDiff recomputes the difference lazily by measuring a hidden
 * helper view. The around-text mode works only at draw time: it temporarily changes gravity and
 * translates the canvas, then restores both.
 */
package com.fenlenor.android.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatEditText
import com.fenlenor.log.Logger
import com.fenlenor.util.Reflect
import kotlin.math.roundToInt

class CustomEditText(ctx: Context) : AppCompatEditText(ctx) {

    /**
     * Helper view that is never attached; it is only configured and measured to learn the height
     * of one text line with no padding.
     */
    private val mEditText = AppCompatEditText(context)
    private var mRemoveDefaultPadding = false
    /**
     * Set by the setters that change text size, font padding or background, and cleared when
     * calcVerticalPaddingDiff recomputes. The recompute only happens when trimming is on and no
     * compound drawable is set, so the flag can stay set across many calls.
     */
    private var mCalcVerticalPaddingDiff = false
    private var mCompoundDrawableAroundText = false

    private var mVerticalPaddingDiff = 0
    /**
     * Last top and bottom values passed to setPadding, kept untrimmed so every update subtracts
     * from the user's values, never from an already reduced padding.
     */
    private var mUserSetTopPadding = 0
    private var mUserSetBottomPadding = 0

    /**
     * Turning trimming on also turns includeFontPadding off, and the reverse; that setter marks
     * the diff stale and re-applies padding. Passing the current value does nothing.
     */
    fun removeDefaultPadding(remove:Boolean) {
        if (mRemoveDefaultPadding != remove) {
            mRemoveDefaultPadding = remove
            setIncludeFontPadding(!remove)
        }
    }

    fun compoundDrawableAroundText(around:Boolean) {
        if (mCompoundDrawableAroundText != around) {
            mCompoundDrawableAroundText = around
            postInvalidate()
        }
    }

    /**
     * 计算关闭 includeFontPadding 后需要从上下 padding 中各扣除的差值。
     */
    private fun calcVerticalPaddingDiff() {
        if (!mCalcVerticalPaddingDiff) {
            return
        }
        mCalcVerticalPaddingDiff = false
        // 用同样设置、无 padding 的控件测量高度，与文字大小之差的一半即为差值
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // The helper gets its own drawable built from the constant state, so one drawable is not
        // shared by two views; with no constant state the same object is used. The background's
        // minimum height can affect the measured height.
        mEditText.background = background?.constantState?.newDrawable(resources) ?: background
        mEditText.includeFontPadding = includeFontPadding
        mEditText.setPadding(0, 0, 0, 0)
        // A measure spec of 0 is UNSPECIFIED, so the helper takes its natural height.
        mEditText.measure(0, 0)
        // Example: a measured height of 61 px and a text size of 48 px give (61 - 48) / 2 = 6 with
        // integer division, so each side loses 6 px.
        mVerticalPaddingDiff = (mEditText.measuredHeight - textSize.roundToInt()) / 2
    }

    /**
     * 给 Textview 设置padding, 在需要的情况下会自动扣除上下的 padding
     */
    private fun updateVerticalPadding(topPadding:Int, bottomPadding:Int) {
        var topPadding = topPadding
        var bottomPadding = bottomPadding
        if (mRemoveDefaultPadding) {
            // 存在 CompoundDrawable 时不扣除
            for (drawable in compoundDrawables) {
                if (drawable != null) {
                    // When any drawable is present, the user's padding goes in unchanged and the
                    // diff is not computed at all.
                    super.setPadding(paddingLeft, topPadding, paddingRight, bottomPadding)
                    return
                }
            }
            calcVerticalPaddingDiff()
            // Example: a user top padding of 20 and a diff of 6 give an applied top of 14. Left
            // and right are taken from the current padding and are not changed.
            topPadding -= mVerticalPaddingDiff
            bottomPadding -= mVerticalPaddingDiff
        }
        super.setPadding(paddingLeft, topPadding, paddingRight, bottomPadding)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Applies left and right; the updateVerticalPadding call below then overwrites top and
        // bottom, possibly trimmed.
        super.setPadding(left, top, right, bottom)
        mUserSetTopPadding = top
        mUserSetBottomPadding = bottom
        updateVerticalPadding(top, bottom)
    }

    override fun setCompoundDrawables(left: Drawable?, top: Drawable?, right: Drawable?, bottom: Drawable?) {
        super.setCompoundDrawables(left, top, right, bottom)
        if (mRemoveDefaultPadding) {
            // Adding or removing a drawable changes whether trimming applies, so padding is
            // re-applied from the stored user values.
            updateVerticalPadding(mUserSetTopPadding, mUserSetBottomPadding)
        }
    }

    override fun setCompoundDrawablesRelative(start: Drawable?, top: Drawable?, end: Drawable?, bottom: Drawable?) {
        super.setCompoundDrawablesRelative(start, top, end, bottom)
        if (mRemoveDefaultPadding) {
            updateVerticalPadding(mUserSetTopPadding, mUserSetBottomPadding)
        }
    }

    override fun setIncludeFontPadding(includepad: Boolean) {
        super.setIncludeFontPadding(includepad)
        // Font padding changes the line height, so the cached diff is stale.
        mCalcVerticalPaddingDiff = true
        updateVerticalPadding(mUserSetTopPadding, mUserSetBottomPadding)
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        mCalcVerticalPaddingDiff = true
        updateVerticalPadding(mUserSetTopPadding, mUserSetBottomPadding)
    }

    override fun setBackground(background: Drawable?) {
        super.setBackground(background)
        mCalcVerticalPaddingDiff = true
        updateVerticalPadding(mUserSetTopPadding, mUserSetBottomPadding)
    }

    override fun setBackgroundDrawable(background: Drawable?) {
        super.setBackgroundDrawable(background)
        mCalcVerticalPaddingDiff = true
        updateVerticalPadding(mUserSetTopPadding, mUserSetBottomPadding)
    }

    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        mCalcVerticalPaddingDiff = true
        updateVerticalPadding(mUserSetTopPadding, mUserSetBottomPadding)
    }

    override fun onDraw(canvas: Canvas) {
        // Pairs with the restore after super.onDraw, which undoes any translate made here.
        canvas.save()  //CompoundDrawable移位代码加个安全保护
        // Original gravity, restored after drawing so the temporary gravity set below only affects
        // this pass.
        val gravity = gravity
        if (mCompoundDrawableAroundText) {
            if (layout == null) {//安全保护，防止后续使用Layout对象时出现NPE
                // Forces a layout to be created through a reflective call, so the layout reads
                // below have an object.
                Reflect.on(this).call("assumeLayout")
            }
            var textWidth: Float
            // A single line uses its real drawn width; multi-line text uses the full layout width.
            if (layout.lineCount == 1) {
                textWidth = layout.getLineWidth(0)
            } else {
                textWidth = layout.width.toFloat()
            }
            // Shift only when text plus compound padding leaves free space. Example: width 300,
            // text 100 and compound paddings 20 and 40 leave 140 px.
            if (compoundPaddingLeft + textWidth + compoundPaddingRight < width) {
                // 同时存在左右两侧的 CompoundDrawable 时不做处理
                val drawables = compoundDrawables
                if (drawables[0] != null && drawables[2] != null) {
                    Logger.w("当前不支持同时设置左右两侧的 CompoundDrawable 时 CompoundDrawable 环绕文字")
                } else {
                    val verticalGravity = gravity and Gravity.VERTICAL_GRAVITY_MASK
                    // The relative mask keeps the START and END bits, so they can be resolved
                    // against the layout direction below.
                    var horizontalGravity = gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK

                    val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
                    if (horizontalGravity == Gravity.START) {
                        horizontalGravity = if (isRtl) Gravity.RIGHT else Gravity.LEFT
                    } else if (horizontalGravity == Gravity.END) {
                        horizontalGravity = if (isRtl) Gravity.LEFT else Gravity.RIGHT
                    }
                    var translateX = 0f
                    // LEFT with a left drawable, or RIGHT with a right drawable, keeps translateX
                    // at 0 because the text already sits next to that drawable. Other cases move
                    // the text by all of the free space (one side) or half of it (centered); with
                    // 140 px free, centering shifts 70 px.
                    when (horizontalGravity) {
                        Gravity.LEFT -> if (drawables[0] == null) translateX =
                                width - textWidth - compoundPaddingLeft - compoundPaddingRight
                        Gravity.RIGHT -> if (drawables[2] == null) translateX =
                                width - textWidth - compoundPaddingLeft - compoundPaddingRight
                        else -> // FILL_HORIZONTAL、CENTER_HORIZONTAL，
                            translateX =
                                    ((width - textWidth - compoundPaddingLeft - compoundPaddingRight) / 2)// 都当成 center 处理
                    }
                    //处理左右对齐的移位
                    if (translateX != 0f) {
                        var finalGravity = 0
                        // With a left drawable, the text is drawn START-aligned and the canvas
                        // moves right, carrying the drawable and text together. Otherwise the text
                        // is drawn END-aligned and the canvas moves left, pulling a right drawable
                        // along with it.
                        if (drawables[0] != null) {
                            canvas.translate(translateX, 0f)
                            finalGravity = verticalGravity or Gravity.START
                        } else {
                            canvas.translate(-translateX, 0f)
                            finalGravity = verticalGravity or Gravity.END
                        }
                        setGravity(finalGravity)
                    }
                }
            }
        }
        super.onDraw(canvas)
        canvas.restore()
        // Undoes the temporary gravity so that layout and later draws see the caller's value.
        setGravity(gravity)
    }

}
