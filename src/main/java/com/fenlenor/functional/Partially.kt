package com.fenlenor.functional

/**
 * Partial application: fixes one argument of a function and returns a function of the others.
 */
fun <P1, P2, P3, R> partially2(f: (P1, P2, P3) -> R, p2: P2): (P1, P3) -> R = { p1, p3 -> f(p1, p2, p3) }

fun <P1, P2, R> ((P1, P2) -> R).partiallyFirst(p1: P1): (P2) -> R = { p2 -> this(p1, p2) }

fun <P1, P2, P3, R> ((P1, P2, P3) -> R).partiallyFirst(p1: P1): (P2, P3) -> R = { p2, p3 -> this(p1, p2, p3) }

fun <P1, P2, R> ((P1, P2) -> R).partiallyLast(p2: P2): (P1) -> R = { p1 -> this(p1, p2) }
