package com.fenlenor.image

/**
 * Insets of one layer of a layer drawable.
 */
class InsertBuilder {

    var left: Int = 0

    var top: Int = 0

    var right: Int = 0

    var bottom: Int = 0
}
