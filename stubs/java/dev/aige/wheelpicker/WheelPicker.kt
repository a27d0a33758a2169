// Stand-in for dev.aige.wheelpicker.WheelPicker (the library is not served): a plain View that shows
// the selected entry of its data, where a tap selects the next entry. Only the members the app calls.
package dev.aige.wheelpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

class WheelPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnItemSelectedListener {
        fun onItemSelected(picker: WheelPicker?, data: Any?, index: Int)
    }

    private var data: List<*> = emptyList<Any>()
    private var index = 0
    private var listener: OnItemSelectedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics)
    }

    fun setData(data: List<*>) {
        this.data = data
        index = 0
        invalidate()
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && data.isNotEmpty()) {
            index = (index + 1) % data.size
            invalidate()
            listener?.onItemSelected(this, data[index], index)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        data.getOrNull(index)?.let { canvas.drawText(it.toString(), width / 2f, height / 2f, paint) }
    }
}
