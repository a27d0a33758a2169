/*
 * Memoizes a function of one to five arguments, keeping only its latest call. Each overload
 * returns a lambda that captures the last arguments and the last result. It runs block again only
 * when some argument differs by equals from the stored one; otherwise it returns the stored
 * result.
 */
package com.fenlenor.android.mvi

import com.fenlenor.functional.Optional

fun <P1, R> whenChanged(block: (P1) -> R): (P1) -> R {
    var oldP1: P1? = null
    // Optional is used rather than a nullable R, so a block that returns null still counts as
    // cached.
    var result: Optional<R> = Optional.None

    return { p1 ->
        if (oldP1 == p1 && result.isPresent) {
            result.get()
        } else {
            oldP1 = p1
            block(p1).also { r ->
                result = Optional.Some(r)
            }
        }
    }
}

fun <P1, P2, R> whenChanged(block: (P1, P2) -> R): (P1, P2) -> R {
    var oldP1: P1? = null
    var oldP2: P2? = null
    var result: Optional<R> = Optional.None

    return { p1, p2 ->
        if (oldP1 == p1 && oldP2 == p2 && result.isPresent) {
            result.get()
        } else {
            oldP1 = p1
            oldP2 = p2
            block(p1, p2).also { r ->
                result = Optional.Some(r)
            }
        }
    }
}

fun <P1, P2, P3, R> whenChanged(block: (P1, P2, P3) -> R): (P1, P2, P3) -> R {
    var oldP1: P1? = null
    var oldP2: P2? = null
    var oldP3: P3? = null
    var result: Optional<R> = Optional.None

    return { p1, p2, p3 ->
        if (oldP1 == p1 && oldP2 == p2 && oldP3 == p3 && result.isPresent) {
            result.get()
        } else {
            oldP1 = p1
            oldP2 = p2
            oldP3 = p3
            block(p1, p2, p3).also { r -> result = Optional.Some(r) }
        }
    }
}

fun <P1, P2, P3, P4, R> whenChanged(block: (P1, P2, P3, P4) -> R):
        (P1, P2, P3, P4) -> R {
    var oldP1: P1? = null
    var oldP2: P2? = null
    var oldP3: P3? = null
    var oldP4: P4? = null
    var result: Optional<R> = Optional.None

    return { p1, p2, p3, p4 ->
        if (oldP1 == p1 && oldP2 == p2 && oldP3 == p3 && oldP4 == p4 && result.isPresent) {
            result.get()
        } else {
            oldP1 = p1
            oldP2 = p2
            oldP3 = p3
            oldP4 = p4
            block(p1, p2, p3, p4).also { r -> result = Optional.Some(r) }
        }
    }
}

fun <P1, P2, P3, P4, P5, R> whenChanged(block: (P1, P2, P3, P4, P5) -> R):
        (P1, P2, P3, P4, P5) -> R {
    var oldP1: P1? = null
    var oldP2: P2? = null
    var oldP3: P3? = null
    var oldP4: P4? = null
    var oldP5: P5? = null
    var result: Optional<R> = Optional.None

    return { p1, p2, p3, p4, p5 ->
        if (oldP1 == p1 && oldP2 == p2 && oldP3 == p3 && oldP4 == p4 && oldP5 == p5 && result.isPresent) {
            result.get()
        } else {
            oldP1 = p1
            oldP2 = p2
            oldP3 = p3
            oldP4 = p4
            oldP5 = p5
            block(p1, p2, p3, p4, p5).also { r -> result = Optional.Some(r) }
        }
    }
}
