/*
 * Bit flags for Popup placement, where one horizontal and one vertical flag are combined with or
 * and tested with isDefine.
 */
package com.fenlenor.android.popup

@JvmInline
value class PopupGravity(val gravity: Int) {

    infix fun shl(bitCount: Int) = PopupGravity(gravity shl bitCount)

    infix fun or(other: PopupGravity) = PopupGravity(gravity or other.gravity)

    infix fun and(other: PopupGravity) = PopupGravity(gravity and other.gravity)

    // true when every bit of desGravity is set
    fun isDefine(desGravity: PopupGravity) = (this and desGravity) == desGravity

    /**
     * Values are 1, 2, 4 and 8, then 16 to 128 for the ALIGN flags. CENTER is 15, BOTTOM or
     * ALIGN_LEFT is 24, and LEFT alone does not match CENTER_HORIZONTAL (3).
     */
    companion object {
        val LEFT = PopupGravity(1)

        val RIGHT = LEFT shl 1
        val TOP = RIGHT shl 1
        val BOTTOM = TOP shl 1

        val CENTER_HORIZONTAL = LEFT or RIGHT
        val CENTER_VERTICAL = TOP or BOTTOM
        val CENTER = CENTER_HORIZONTAL or CENTER_VERTICAL

        val ALIGN_LEFT = BOTTOM shl 1
        val ALIGN_RIGHT = ALIGN_LEFT shl 1
        val ALIGN_TOP = ALIGN_RIGHT shl 1
        val ALIGN_BOTTOM = ALIGN_TOP shl 1
    }
}
