/*
 * Adds infix and/or for one-argument predicates; the combined predicate short-circuits and calls
 * nextPredicate only when the first result does not decide.
 */
@file:JvmName("PredicateKt")

package com.fenlenor

infix fun <T> ((T) -> Boolean).and(nextPredicate: (T) -> Boolean): (T) -> Boolean {
    return fun(it: T): Boolean {
        return this(it) && nextPredicate(it)
    }
}


infix fun <T> ((T) -> Boolean).or(nextPredicate: (T) -> Boolean): (T) -> Boolean {
    return fun(it: T): Boolean {
        return this(it) || nextPredicate(it)
    }
}
