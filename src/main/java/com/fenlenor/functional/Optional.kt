package com.fenlenor.functional

/**
 * Sealed with only None and Some, so a when over an Optional needs no else; out T lets None, an
 * Optional<Nothing>, stand for any Optional<T>.
 */
sealed class Optional<out T> {

    /**
     * If a value is present, returns the value, otherwise throws
     * `NoSuchElementException`.
     *
     * @return the value described by this `Optional`
     * @throws NoSuchElementException if no value is present
     */
    abstract fun get(): T

    /**
     * Return `true` if there is a value present, otherwise `false`.
     *
     * @return `true` if there is a value present, otherwise `false`
     */
    abstract val isPresent: Boolean

    /**
     * If a value is present, performs the given action with the value,
     * otherwise does nothing.
     *
     * @param f the action to be performed, if a value is present
     */
    fun ifPresent(f: (T) -> Unit) {
        if (isPresent) {
            f(get())
        }
    }

    /**
     * If a value is present, returns the value, otherwise returns null
     */
    fun orNull(): T? {
        return if (isPresent) {
            get()
        } else {
            null
        }
    }

    /**
     * If a value is present, returns an `Optional` describing the
     * result of applying the mapping function to it, otherwise returns
     * an empty `Optional`.
     */
    fun <R> map(f: (T) -> R): Optional<R> {
        // A null returned by f still gives Some(null), not None.
        return if (isPresent) Some(f(get())) else None
    }

    /**
     * If both this and [p1] hold a value, returns an `Optional` describing
     * the result of applying the mapping function to both values,
     * otherwise returns an empty `Optional`.
     */
    fun <P1, R> map(p1: Optional<P1>, f: (T, P1) -> R): Optional<R> {
        return if (isPresent) {
            // f runs only when both values are present.
            if (p1.isPresent) Some(f(get(), p1.get())) else None
        } else {
            None
        }
    }

    /**
     * Returns the result of [f] applied to the value if one is present,
     * otherwise the result of [ifEmpty].
     */
    fun <R> fold(ifEmpty: () -> R, f: (T) -> R): R {
        return if (isPresent) {
            f(get())
        } else {
            ifEmpty()
        }
    }

    /**
     * If a value is present, apply the provided Optional-bearing
     * mapping function to it, return that result, otherwise return an
     * empty `Optional`.  This method is similar to [map],
     * but the provided mapper is one whose result is already an `Optional`,
     * and if invoked, `flatMap` does not wrap it within an additional
     * `Optional`.
     */
    fun <R> flatMap(f: (T) -> Optional<R>): Optional<R> {
        return if (isPresent) f(get()) else None
    }

    /**
     * If a value is present, and the value matches the given predicate,
     * `filter` returns an `Optional` describing the value, otherwise
     * returns an empty `Optional`
     */
    fun filter(predicate: (T) -> Boolean): Optional<T> {
        // Returns this itself, not a new Some; predicate is not called on None.
        return if (!isPresent || !predicate(get())) None else this
    }

    /**
     * Return the opposite to filter.
     */
    fun filterNot(predicate: (T) -> Boolean): Optional<T> {
        return if (!isPresent || predicate(get())) None else this
    }

    object None : Optional<Nothing>() {
        override fun get(): Nothing {
            throw NoSuchElementException("None.get()")
        }

        override fun equals(other: Any?): Boolean {
            return other is None
        }

        override fun hashCode(): Int {
            // Every None hashes alike, and equals accepts only None.
            return Int.MAX_VALUE
        }

        override val isPresent: Boolean get() = false
    }

    /**
     * Can hold null when T is nullable; ofNullable and toOptional never build that.
     */
    class Some<out T>(private val t: T) : Optional<T>() {
        override fun get(): T {
            return t
        }

        override fun equals(other: Any?): Boolean {
            return if (other is Some<*>) {
                // Compares with ==, so two Some(null) are equal, and Some never equals None.
                this.t == other.get()
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            // hashCode() on a null t resolves to the Any? extension and yields 0, so Some(null)
            // hashes to 17.
            return 17 + (t.hashCode())
        }

        override fun toString(): String {
            return "Some<$t>"
        }

        override val isPresent: Boolean get() = true
    }

    companion object {

        /**
         * @return an [Optional] describing the specified value, if non-null,
         * otherwise return an empty [Optional].
         */
        fun <T> ofNullable(value: T?): Optional<T> {
            // null maps to None; any other value, including false or 0, maps to Some.
            return value?.let { Some(it) } ?: None
        }
    }
}
