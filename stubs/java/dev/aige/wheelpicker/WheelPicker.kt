// Stand-in for dev.aige.wheelpicker.WheelPicker (the library is not served): a vertical wheel that shows
// five rows of its data around the selected one. A drag or fling scrolls it and it settles on the nearest
// row; a tap on a row scrolls that row into the middle. Each change of selection reaches the listener.
// Only the members the app calls.
package dev.aige.wheelpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.roundToInt

class WheelPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnItemSelectedListener {
        fun onItemSelected(picker: WheelPicker?, data: Any?, index: Int)
    }

    private var data: List<*> = emptyList<Any>()
    private var index = 0
    /** How far the wheel is turned, in pixels from the first row. */
    private var scroll = 0f
    private var listener: OnItemSelectedListener? = null
    private var downY = 0f
    private var lastY = 0f
    private var velocity: VelocityTracker? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics)
    }
    private val rowHeight get() = if (height > 0) height / VISIBLE_ROWS.toFloat() else paint.textSize * 2

    fun setData(data: List<*>) {
        this.data = data
        index = 0
        scroll = 0f
        invalidate()
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (data.isEmpty()) return true
        val tracker = velocity ?: VelocityTracker.obtain().also { velocity = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                scroll = (scroll + lastY - event.y).coerceIn(0f, (data.size - 1) * rowHeight)
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                val target = if (abs(event.y - downY) < touchSlop) {
                    // A tap: the row under the finger.
                    index + ((event.y - height / 2f) / rowHeight).roundToInt()
                } else {
                    // A drag settles on the nearest row; a fling runs on for a fifth of a second.
                    ((scroll - tracker.yVelocity * 0.2f) / rowHeight).roundToInt()
                }
                tracker.recycle()
                velocity = null
                select(target.coerceIn(0, data.size - 1))
            }
        }
        return true
    }

    private fun select(target: Int) {
        scroll = target * rowHeight
        invalidate()
        if (target == index) return
        index = target
        listener?.onItemSelected(this, data[target], target)
    }

    override fun onDraw(canvas: Canvas) {
        val centre = height / 2f
        val row = rowHeight
        paint.color = Color.LTGRAY
        canvas.drawLine(0f, centre - row / 2, width.toFloat(), centre - row / 2, paint)
        canvas.drawLine(0f, centre + row / 2, width.toFloat(), centre + row / 2, paint)
        data.forEachIndexed { i, item ->
            val y = centre + i * row - scroll
            if (y < -row || y > height + row) return@forEachIndexed
            paint.color = if (abs(y - centre) < row / 2) Color.BLACK else Color.GRAY
            canvas.drawText(item.toString(), width / 2f, y - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }

    private companion object {
        const val VISIBLE_ROWS = 5
    }
}
