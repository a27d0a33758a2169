/*
 * Wraps an Int bit mask in a value class whose constants each set one bit; masks are combined with
 * or and intersected with and.
 */
package com.fenlenor.image

@JvmInline
value class CropMode private constructor(private val cropMode: Int) {

    companion object {
        val LEFT = CropMode(1 shl 0)
        val CENTER_HORIZONTAL = CropMode(1 shl 1)
        val RIGHT = CropMode(1 shl 2)
        val TOP = CropMode(1 shl 3)
        val CENTER_VERTICAL = CropMode(1 shl 4)
        val BOTTOM = CropMode(1 shl 5)
        /**
         * Sets both the horizontal-center and vertical-center bits.
         */
        val CENTER = CENTER_HORIZONTAL or CENTER_VERTICAL
    }

    infix fun or(other: CropMode): CropMode {
        return CropMode(this.cropMode or other.cropMode)
    }

    infix fun and(other: CropMode): CropMode {
        return CropMode(this.cropMode and other.cropMode)
    }
}
