/*
 * Suspending wrappers that run each blocking Cache call on a coroutine context, Dispatchers.IO by
 * default, and hand its result back to the caller.
 */
@file:JvmName("CacheKt")

package com.fenlenor.cache

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inside the block, this@get[cacheKey] resolves to the interface's member get, because a member
 * wins over an extension, so the call does not recurse.
 */
suspend inline operator fun <T> Cache<T>.get(cacheKey: String, context: CoroutineContext = Dispatchers.IO): T? {
    return withContext(context) {
        this@get[cacheKey]
    }
}

suspend inline fun <T> Cache<T>.put(cacheKey: String, value: T, context: CoroutineContext = Dispatchers.IO): Boolean {
    return withContext(context) {
        this@put.put(cacheKey, value)
    }
}

suspend inline fun <T> Cache<T>.remove(cacheKey: String, context: CoroutineContext = Dispatchers.IO): Boolean {
    return withContext(context) {
        this@remove.remove(cacheKey)
    }
}

suspend inline fun <T> Cache<T>.clean(context: CoroutineContext = Dispatchers.IO) {
    return withContext(context) {
        this@clean.clean()
    }
}

suspend inline fun <T> Cache<T>.close(context: CoroutineContext = Dispatchers.IO) {
    return withContext(context) {
        this@close.close()
    }
}
