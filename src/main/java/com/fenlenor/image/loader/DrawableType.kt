/*
 * Tags a drawable's role as placeholder, result or error; equality compares the wrapped label
 * string exactly.
 */
package com.fenlenor.image.loader

@JvmInline
value class DrawableType(private val typeName: String) {
    companion object {
        val PLACEHOLDER = DrawableType("占位图")
        val RESULT = DrawableType("结果图 ")
        val ERROR = DrawableType("错误图")
    }
}
