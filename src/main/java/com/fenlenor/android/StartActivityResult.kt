/*
 * Holds either a success carrying a value or a failure with none. The private constructor leaves
 * only the success and failure factories to create one, and map chains a further result while
 * passing failures through unchanged.
 */
package com.fenlenor.android

class StartActivityResult<O> private constructor(success: Boolean, private val value: O?) {
    companion object {
        fun <O> success(value: O): StartActivityResult<O> {
            return StartActivityResult(true, value)
        }

        fun <O> failure(): StartActivityResult<O> {
            return StartActivityResult(false, null)
        }
    }

    /**
     * 是否成功
     */
    val isSuccess = success

    /**
     * 是否失败
     */
    val isFailure = !success

    fun get(): O {
        return value!!
    }

    fun getOrNull(): O? {
        return if (isSuccess) value!! else null
    }

    fun <R> map(block: (O) -> StartActivityResult<R>): StartActivityResult<R> {
        return if (isSuccess) block(value!!) else failure()
    }
}
