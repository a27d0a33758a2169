/*
 * Measures text drawn with a Paint, using its current text size and typeface.
 */
package com.fenlenor.extensions

import android.graphics.Paint

/**
 * 获取画笔文字高度
 */
fun Paint.textHeight(): Float {
    // Top is negative above the baseline, so bottom minus top gives the full line height.
    return fontMetrics.run { bottom - top }
}

/**
 * 获取每个字符的宽度，返回数组
 */
fun Paint.textWidthArray(str: String): FloatArray {
    return FloatArray(str.length).also { getTextWidths(str, it) }
}

/**
 * 获取画笔文字宽度
 * 如果动态更换字号，需要再次调用前重新设置 textSize , 否则计算结果有问题
 */
fun Paint.textWidth(str: String): Float {
    return textWidthArray(str).sum()
}
