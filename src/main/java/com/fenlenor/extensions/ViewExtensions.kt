/*
 * Extension helpers for Android views: layout size and margin properties, single-side padding
 * setters, typed click listeners, a LiveData reporting which compound drawable of a TextView was
 * tapped, reflection-based NumberPicker styling, a screen-space hit test and a visibility toggle.
 * The size and margin setters change the existing layoutParams object and hand it back to the
 * view, and do nothing when the params are missing or of the wrong kind. The tap detector puts a
 * GestureDetector in front of the view's earlier touch listener and restores that listener when
 * inactive.
 */
package com.fenlenor.extensions

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.fenlenor.android.jetpack.liveData.CustomLiveData
import com.fenlenor.image.colorDrawable
import com.fenlenor.util.Reflect
import kotlin.math.roundToInt

/**
 * Reads WRAP_CONTENT when the view has no layoutParams, and the setter then does nothing, so set
 * it only once the view has params.
 */
var View.layoutHeight: Int
    get() = layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
    set(value) {
        layoutParams?.also {
            it.height = value
            // Assigning the same object back through setLayoutParams is what makes the view
            // request a new layout; changing the field alone would not.
            layoutParams = it
        }
    }

var View.layoutWidth: Int
    get() = layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
    set(value) {
        layoutParams?.also {
            it.width = value
            layoutParams = it
        }
    }

fun View.setPaddings(padding: Int) {
    setPadding(padding, padding, padding, padding)
}

/**
 * The parameter shadows the View's paddingLeft getter, so only the left side takes the new value
 * and the other three keep their padding; the other single-side setters work the same way, with
 * start and end following layout direction.
 */
fun View.setPaddingLeft(paddingLeft: Int) {
    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
}

fun View.setPaddingTop(paddingTop: Int) {
    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
}

fun View.setPaddingRight(paddingRight: Int) {
    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
}

fun View.setPaddingBottom(paddingBottom: Int) {
    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
}

fun View.setPaddingStart(paddingStart: Int) {
    setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom)
}

fun View.setPaddingEnd(paddingEnd: Int) {
    setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom)
}

/**
 * Reads 0 and ignores writes unless layoutParams are MarginLayoutParams; every margin property and
 * setMargins below share this rule.
 */
var View.marginLeft: Int
    get() {
        return (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
    }
    set(value) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.leftMargin = value
            layoutParams = it
        }
    }

var View.marginRight: Int
    get() {
        return (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
    }
    set(value) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.rightMargin = value
            layoutParams = it
        }
    }

var View.marginTop: Int
    get() {
        return (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
    }
    set(value) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = value
            layoutParams = it
        }
    }

var View.marginBottom: Int
    get() {
        return (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
    }
    set(value) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.bottomMargin = value
            layoutParams = it
        }
    }

var View.marginStart: Int
    get() = (layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0
    set(value) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginStart = value
            layoutParams = it
        }
    }

var View.marginEnd: Int
    get() = (layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0
    set(value) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginEnd = value
            layoutParams = it
        }
    }

fun View.setMargins(margin: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.setMargins(margin, margin, margin, margin)
        layoutParams = it
    }
}

/**
 * crossinline is needed because the lambda runs later inside the listener; the receiver is passed
 * as V, so callers need no cast.
 */
inline fun <V : View> V.onClick(crossinline method: (V) -> Unit) =
    setOnClickListener { method(this@onClick) }

inline fun <V : View> V.onLongClick(crossinline method: (V) -> Boolean) =
    setOnLongClickListener { method(this@onLongClick) }

/**
 * @desc  监听点击 drawable
 */
fun TextView.clickWithCompoundDrawable(): LiveData<TextViewClickType> =
    CustomLiveData<TextViewClickType>()
        .apply livedata@{
            // Each confirmed single tap is emitted as the compound drawable it hit, or VIEW when
            // none was hit.
            val simpleOnGestureListener: GestureDetector.SimpleOnGestureListener =
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onDown(e: MotionEvent): Boolean = true

                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        // The four compoundDrawables entries are paired with types by position; a
                        // missing drawable becomes an empty Rect and is dropped, and copyBounds
                        // returns a copy, so the offsets below never move the drawable itself.
                        this@clickWithCompoundDrawable.compoundDrawables
                            .zip(
                                arrayOf(
                                    TextViewClickType.COMPOUND_DRAWABLE_START,
                                    TextViewClickType.COMPOUND_DRAWABLE_TOP,
                                    TextViewClickType.COMPOUND_DRAWABLE_END,
                                    TextViewClickType.COMPOUND_DRAWABLE_BOTTOM
                                )
                            )
                            .map { (drawable, type) -> (drawable?.copyBounds() ?: Rect()) to type }
                            .filter { (bounds) -> !bounds.isEmpty }
                            // 为了适应整个 view 的布局进行转换
                            .map { (bound, type) ->
                                val view = this@clickWithCompoundDrawable
                                // Each rect keeps its size and is moved into view coordinates:
                                // side drawables are centred vertically, top and bottom ones
                                // horizontally, so view height 100 and drawable height 40 give a
                                // top of 30.
                                when (type) {
                                    TextViewClickType.COMPOUND_DRAWABLE_START -> {
                                        bound.offsetTo(
                                            view.paddingStart,
                                            (view.height - bound.height()) / 2
                                        )
                                    }
                                    TextViewClickType.COMPOUND_DRAWABLE_TOP -> {
                                        bound.offsetTo(
                                            (view.width - bound.width()) / 2,
                                            view.paddingTop
                                        )
                                    }
                                    TextViewClickType.COMPOUND_DRAWABLE_END -> {
                                        // The left edge is where the end padding area begins plus
                                        // compoundDrawablePadding: width 300, totalPaddingEnd 60
                                        // and padding 8 give 248; the bottom case applies the same
                                        // rule vertically.
                                        bound.offsetTo(
                                            view.width - view.totalPaddingEnd + view.compoundDrawablePadding,
                                            (view.height - bound.height()) / 2
                                        )
                                    }
                                    TextViewClickType.COMPOUND_DRAWABLE_BOTTOM -> {
                                        bound.offsetTo(
                                            (view.width - bound.width()) / 2,
                                            view.height - view.totalPaddingBottom + view.compoundDrawablePadding
                                        )
                                    }
                                    else -> {
                                        throw IllegalArgumentException(
                                            "compoundDrawable 对应的点击类型不应出现 $type"
                                        )
                                    }
                                }
                                bound to type
                            }
                            .firstOrNull { (bounds) ->
                                val x: Int = e.x.roundToInt()
                                // Coordinates are rounded to whole pixels; the first rect in
                                // start, top, end, bottom order containing the point wins, and
                                // Rect.contains excludes right and bottom edges.
                                val y: Int = e.y.roundToInt()
                                bounds.contains(x, y)
                            }
                            ?.second
                            .also { emit(it ?: TextViewClickType.VIEW) }
                        return true
                    }
                }
            val gestureDetector = GestureDetector(context, simpleOnGestureListener)
            // 获取原有点击事件
            val onTouchListener =
                Reflect.on(this@clickWithCompoundDrawable)
                    .call("getListenerInfo")
                    .field("mOnTouchListener")
                    .value as? View.OnTouchListener
            // While active, the detector sees every event first and the earlier listener decides
            // the result; with none, false lets the view's own onTouchEvent still handle clicks.
            invokeOnActive {
                setOnTouchListener { view, event ->
                    gestureDetector.onTouchEvent(event)
                    onTouchListener?.onTouch(view, event) ?: false
                }
            }
            // The earlier listener, possibly null, is put back, undoing the wrapper set above.
            invokeOnInactive { setOnTouchListener(onTouchListener) }
        }
/**
 * Private picker fields are reached by name through Reflect: each lambda gets the field's current
 * object, changes the EditText or Paint in place when the type matches and returns it unchanged.
 * The setter returns the picker, so calls can be chained.
 */
fun NumberPicker.setTextColor(color: Int): NumberPicker {
    Reflect.on(this)
        .field(
            "mInputText",
            newValue = { it.also { if (it is EditText) it.setTextColor(color) } }
        )
        .field(
            "mSelectorWheelPaint",
            newValue = {
                it.also {
                    if (it is Paint)
                        it.color = color
                }
            }
        )
    return this
}

/**
 * textSize is in pixels: the EditText uses COMPLEX_UNIT_PX, the Paint takes it directly and
 * mTextSize gets it rounded, so 15.6f becomes 16.
 */
fun NumberPicker.setTextSize(textSize: Float): NumberPicker {
    Reflect.on(this)
        .field(
            "mInputText",
            newValue = {
                it.also {
                    if (it is EditText)
                        it.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            textSize
                        )
                }
            })
        .field("mSelectorWheelPaint", newValue = {
            it.also {
                if (it is Paint)
                    it.textSize = textSize
            }
        })
        .field("mTextSize", textSize.roundToInt())
    return this
}

fun NumberPicker.setDividerHeight(height: Int): NumberPicker {
    // The height is stored as given, with no unit conversion.
    Reflect.on(this).field("mSelectionDividerHeight", height)
    return this
}

fun NumberPicker.setDividerColor(color: Int): NumberPicker {
    // The divider becomes the drawable that colorDrawable builds from the colour int.
    Reflect.on(this).field("mSelectionDivider", colorDrawable(color))
    return this
}

/**
 * 判断触摸位置是否在 View 之外
 */
fun View.isOutsideTheView(event: MotionEvent): Boolean {
    // The rect is built from the view's screen location and measured size, then tested against the
    // event's raw screen point. A view at (100, 200) measured 50 by 40 spans 100 to 150 and 200 to
    // 240, so a touch at raw (160, 210) returns true.
    val location = IntArray(2)
    this.getLocationOnScreen(location)
    val x = location[0]
    val y = location[1]
    val viewRect = RectF(
        x.toFloat(),
        y.toFloat(),
        x + this.measuredWidth.toFloat(),
        y + this.measuredHeight.toFloat()
    )
    return !viewRect.contains(event.rawX, event.rawY)
}

fun View.setVisible(isVisible: Boolean) {
    // Hidden means GONE, so the view also gives up its layout space; the assignment is skipped
    // when the state already matches.
    val visibility = if (isVisible) View.VISIBLE else View.GONE
    if (this.visibility != visibility) {
        this.visibility = visibility
    }
}
