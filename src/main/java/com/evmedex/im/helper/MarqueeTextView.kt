/*
 * A single-line TextView that scrolls overflowing text as a marquee without real focus. Every
 * constructor applies the same centered, white, normal-size marquee setup, and isFocused always
 * returns true so the scrolling keeps running.
 */
package com.evmedex.im.helper

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView

import com.evmedex.im.Constants

class MarqueeTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        // A value of -1 repeats the marquee without limit.
        marqueeRepeatLimit = -1
        gravity = Gravity.CENTER
        textSize = Constants.TextSize.normal
        setTextColor(Constants.Color.WHITE)
    }

    fun setText(txt: String) {
        text = txt
        super.setText(text)
    }

    // Always report focus so the marquee keeps scrolling
    override fun isFocused(): Boolean {
        return true
    }
}
