package com.fenlenor.image

/**
 * Keeps the receivers of nested drawable builders apart.
 */
@DslMarker
annotation class DrawableDSL
