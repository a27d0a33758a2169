/*
 * Wraps a one-time payload with a handled flag that both readers set, so after peekContent has
 * run, getContentIfNotHandled returns null.
 */
package com.fenlenor.android.jetpack.liveData

class EffectEvent<T>(private val content: T) {

    /**
     * 事件是否已处理
     */
    var hasBeenHandled = false
        private set

    /**
     * 获取事件内容：
     *
     *      1. 事件还没有被处理：标记事件为已处理，并返回事件内容；
     *      2. 事件已经被处理：返回null
     */
    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    /**
     * 获取事件内容：
     *
     *      1. 不关注事件是否已处理，标记事件为已处理，返回事件内容
     *
     * @return 事件内容
     */
    fun peekContent(): T {
        hasBeenHandled = true
        return content
    }

    /**
     * The block is skipped on any later read, and also when the content itself is null, because
     * let runs only on a non-null result.
     */
    fun handleIfNotHandled(block: (T) -> Unit) {
        getContentIfNotHandled()?.let(block)
    }

    fun handleAlways(block: (T) -> Unit) {
        block(peekContent())
    }

}
