/*
 * Wraps an integer cache-mode code that stays private; the four companion constants are the only
 * values defined here, and value-class equality compares that integer.
 */
package com.fenlenor.image.loader

@JvmInline
value class CacheStrategy(private val cacheStrategy: Int) {
    companion object {
        val NONE = CacheStrategy(0b0001)
        val SOURCE = CacheStrategy(0b0010)
        val RESULT = CacheStrategy(0b0011)
        val ALL = CacheStrategy(0b0100)
    }
}
