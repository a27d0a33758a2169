package com.fenlenor.extensions

/**
 * Where text sits in a rect: LEFT/RIGHT/CENTER across, TOP/BOTTOM/CENTER down.
 */
enum class TextAlign {
    LEFT, RIGHT, TOP, BOTTOM, CENTER
}
