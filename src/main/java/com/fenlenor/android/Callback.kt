package com.fenlenor.android

/**
 * A one-value callback: results of started activities, permission requests and the like.
 */
fun interface Callback<T> {
    operator fun invoke(t: T)
}
