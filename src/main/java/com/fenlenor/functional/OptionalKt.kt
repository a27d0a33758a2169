@file:JvmName("OptionalKt")

package com.fenlenor.functional

import com.fenlenor.log.Logger

/**
 * If a value is present, returns the value, otherwise returns the result produced by the supplying function.
 */
inline fun <T> Optional<T>.getOrElse(default: () -> T): T {
    return when (this) {
        Optional.None -> default()
        is Optional.Some -> get()
    }
}

/**
 * default is evaluated by the caller even when a value is present; getOrElse defers it.
 */
fun <T> Optional<T>.getOrDefault(default: T): T {
    return when (this) {
        Optional.None -> default
        is Optional.Some -> get()
    }
}

/**
 * Returns the option if it is nonempty, or the return value of the given function otherwise.
 */
inline fun <T> Optional<T>.orElse(alternative: () -> Optional<T>): Optional<T> {
    return if (isPresent) this else alternative()
}

/**
 * Returns the option if it is nonempty, or [value] otherwise.
 */
infix fun <T> Optional<T>.or(value: Optional<T>): Optional<T> {
    return orElse { value }
}

@Suppress("IMPLICIT_CAST_TO_ANY")
fun <T : Any?> T.toOptional(): Optional<T> {
    return if (this == null) {
        Optional.None
    } else {
        Optional.Some(this)
    }
}

inline fun <T> optionalTry(printLog: Boolean = true, body: () -> T?): Optional<T> {
    return try {
        // A null from body also gives None, the same as a caught exception.
        Optional.ofNullable(body())
    } catch (e: Exception) {
        if (printLog) Logger.printThrowable(e)
        // Re-sets the interrupt flag, which throwing InterruptedException cleared, so code further
        // up still sees the interrupt.
        if (e is InterruptedException) Thread.currentThread().interrupt()
        Optional.None
    }
}

/**
 * ```kotlin
 * assumeThat(listOf(1, 2, 3, 4, 5).optionalTraverse {
 *         if (it < 6) Optional.Some(it * it) else Optional.None
 *     }).isEqualTo(Optional.Some(listOf(1, 4, 9, 16, 25)))
 * ```
 */
fun <T, R> List<T>.optionalTraverse(f: (T) -> Optional<R>): Optional<List<R>> {
    var result: Optional<List<R>> = Optional.Some(listOf())
    // Walking backwards and prepending keeps the input order: for [1, 2, 3] with squares, result
    // goes [9], then [4, 9], then [1, 4, 9].
    for (t in this.asReversed()) {
        val r = f(t)

        if (r is Optional.Some) {
            when (result) {
                // Once None, result stays None, but f is still called on every remaining element.
                Optional.None -> {
                }
                is Optional.Some -> {
                    result = Optional.Some(listOf(r.get()) + result.get())
                }
            }
        } else {
            result = Optional.None
        }
    }

    return result
}

/**
 * ```kotlin
 * assumeThat(listOf(Optional.Some(1), Optional.Some(2), Optional.Some(3)).optionalSequential()).isEqualTo(Optional.Some(listOf(1, 2, 3)))
 * assumeThat(listOf(Optional.Some(1), Optional.Some(2), None).optionalSequential()).isEqualTo(None)
 * ```
 */
fun <T> List<Optional<T>>.optionalSequential(): Optional<List<T>> {
    return this.optionalTraverse {
        it
    }
}

fun <T> List<Optional<T>>.flatten(): List<T> = this.filter { it.isPresent }.map { it.get() }

fun <P1, R> ((P1) -> R).optionalLift(): ((Optional<P1>) -> Optional<R>) = { p1: Optional<P1> ->
    if (p1.isPresent) {
        Optional.Some(this(p1.get()))
    } else {
        Optional.None
    }
}
