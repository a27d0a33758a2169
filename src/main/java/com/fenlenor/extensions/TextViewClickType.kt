package com.fenlenor.extensions

/**
 * What a tap on a TextView hit: the view itself or one of its compound drawables.
 */
enum class TextViewClickType {
    VIEW, COMPOUND_DRAWABLE_START, COMPOUND_DRAWABLE_TOP, COMPOUND_DRAWABLE_END, COMPOUND_DRAWABLE_BOTTOM
}
