/*
 * Joins the items into a bracketed, comma-separated list, with optional filtering and mapping, and
 * does not quote the elements.
 */
package com.fenlenor.extensions

fun <T> Iterable<T>.toJsonArray(
        predicate: ((T) -> Boolean)? = null,
        transform: ((T) -> CharSequence)? = null
) = (predicate?.let { filter(it) } ?: this).joinToString(",", "[", "]", transform = transform)
