/*
 * Keeps values in an android LruCache whose capacity is counted in the units itemSize returns; by
 * default each entry counts as one, so maxSize caps the number of entries. After close empties the
 * cache and sets the flag, get returns null, put and remove return false, and size returns 0, and
 * nothing clears the flag again.
 */
package com.fenlenor.cache

import android.util.LruCache
import kotlin.math.roundToInt

/**
 * 内存缓存
 */
class MemoryCache<T : Any>(
    maxSize: Int, val itemSize: (T) -> Int = { 1 }
) : Cache<T> {
    /**
     * [LruCache] 对象
     */
    private val lruCache =
        object : LruCache<String, T>(maxSize) {
            override fun sizeOf(key: String, value: T): Int = itemSize.invoke(value)
        }

    override fun get(cacheKey: String): T? = if (isClosed) null else lruCache[cacheKey]

    override fun put(cacheKey: String, value: T): Boolean {
        if (isClosed) return false
        lruCache.put(cacheKey, value)
        return true
    }

    override fun remove(cacheKey: String): Boolean {
        if (isClosed) return false
        lruCache.remove(cacheKey)
        return true
    }

    override fun clean() {
        lruCache.evictAll()
    }

    override fun close() {
        clean()
        isClosed = true
    }

    override var isClosed: Boolean = false
        private set

    override fun size() = if (isClosed) 0L else lruCache.size().toLong()

    fun newBuilder() = Builder<T>().apply {
        setMaxMemorySize(lruCache.maxSize())
        setMemoryCacheItemSize(itemSize)
    }

    class Builder<T : Any> {
        /**
         * The default is 20% of the maximum heap, rounded; a 512 MiB heap gives about 107 million,
         * so itemSize must report bytes for this limit to mean bytes.
         */
        private var maxMemorySize = (Runtime.getRuntime().maxMemory() * 0.2F).roundToInt()
        private var itemSize: (T) -> Int = { 1 }

        fun setMaxMemorySize(maxSize: Int) = apply {
            maxMemorySize = maxSize
        }

        fun setMaxMemorySizeRatio(ratio: Float) = apply {
            maxMemorySize = (Runtime.getRuntime().maxMemory() * ratio).roundToInt()
        }

        fun setMemoryCacheItemSize(body: (T) -> Int) = apply {
            itemSize = body
        }

        fun build() = MemoryCache(maxMemorySize, itemSize)
    }
}
