/*
 * Composes functions: andThen runs receiver first, compose runs its argument first.
 */
package com.fenlenor.functional

infix fun <P1, R1, R2> ((P1) -> R1).andThen(f: ((R1) -> R2)): (P1) -> R2 {
    return { f(this(it)) }
}

infix fun <P1, R1, R2> ((R1) -> R2).compose(f: (P1) -> R1): (P1) -> R2 {
    return { (this(f(it))) }
}
