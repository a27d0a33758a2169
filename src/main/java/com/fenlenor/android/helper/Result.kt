/*
 * Carries either a payload (a stream or a path) or a Failure in value, alongside a separately
 * typed result that every factory here leaves null. Success means only that value is not a
 * Failure, so a null value also counts as success.
 */
package com.fenlenor.android.helper

import java.io.InputStream
import java.io.Serializable

data class Result<T>(val value: Any?, var result: T?) :
    Serializable {
    val isSuccess: Boolean
        get() = value !is Failure

    
    override fun toString(): String {
        return when (value) {
            is Failure -> value.toString() 
            else -> "Success($value)"
        }
    }

    fun exceptionOrNull(): Throwable? {
        return when (value) {
            is Failure -> value.exception
            else -> null
        }
    }

    fun getOrNull(): T? = result
    /**
     * Returns t only when result is null; the payload in value is never consulted.
     */
    fun getOrDefault(t: T): T? = result ?: t
    /**
     * This class represents a computation failure.
     */
    class Failure(val exception: Throwable) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }

    companion object {
        fun <T> uri(value: InputStream): Result<T> {
            return Result(value, null)
        }

        fun <T> path(value: String): Result<T> {
            return Result(value, null)
        }

        fun <T> failure(exception: Throwable): Result<T> {
            return Result(createFailure(exception), null)
        }
    }
}
